// Stand-in for the support library's Fragment (the support library isn't served by any registry
// here, and the old r7 jar lacks child fragment managers): the platform's fragments do the work.
package android.support.v4.app;

/**
 * Unlike the support Fragment, this extends the platform one.
 */
public class Fragment extends android.app.Fragment {
}
