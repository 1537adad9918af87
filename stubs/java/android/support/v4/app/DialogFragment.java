// Stand-in for the support library's DialogFragment: the platform's DialogFragment does the work.
package android.support.v4.app;

/**
 * Unlike the support class, this does not extend the Fragment stub.
 */
public class DialogFragment extends android.app.DialogFragment {
}
