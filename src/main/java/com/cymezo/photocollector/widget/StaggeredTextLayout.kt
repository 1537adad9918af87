/*
 * Arranges one inflated TextView per string in rows that wrap at the view's width, and places no
 * more rows than maxLines. setItems rebuilds the children and attaches click handlers from the
 * shared listener field. onMeasure and onLayout each walk the children with the same wrap rule, so
 * a change to one must be matched in the other.
 */
package com.cymezo.photocollector.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.cymezo.photocollector.R

class StaggeredTextLayout : FrameLayout {

	private var items: List<String> = ArrayList()
	private var maxLines: Int = 2
	private var onItemClickListener: ((TextView) -> Unit)? = null
	private var itemLayoutId = R.layout.def_staggered_text_item_layout

	constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
		val array = context.obtainStyledAttributes(attrs, R.styleable.StaggeredTextLayout)
		itemLayoutId = array.getResourceId(R.styleable.StaggeredTextLayout_itemLayout, itemLayoutId)
		maxLines = array.getInt(R.styleable.StaggeredTextLayout_maxLines, maxLines)
		array.recycle()
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		var childLeft = paddingLeft
		var childTop = paddingTop

		var lines = 0
		for(i in 0 until childCount) {
			val child = getChildAt(i)
			val params = child.layoutParams as MarginLayoutParams
			childLeft += params.leftMargin
			var top = childTop + params.topMargin
			// The i > 0 guard keeps the first child on the first row even when it is wider than
			// the space.
			val canAddNewLine = i > 0 && ((childLeft + child.measuredWidth) > (measuredWidth - paddingRight))
			if(canAddNewLine) {
				lines++
				// stop placing children once the line limit is reached
				if(lines == maxLines) {
					break
				}
				childLeft = paddingLeft + params.leftMargin
				// The next row starts below the wrapping child's own height and margins, matching
				// onMeasure, which adds each row's first-child height.
				childTop = top + child.measuredHeight + params.bottomMargin
				top = childTop + params.topMargin
			}
			val right = childLeft + child.measuredWidth
			val bottom = top + child.measuredHeight
			child.layout(childLeft, top, right, bottom)
			childLeft = right + params.rightMargin
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val width = MeasureSpec.getSize(widthMeasureSpec)
		var height = MeasureSpec.getSize(heightMeasureSpec)
		val mode = MeasureSpec.getMode(heightMeasureSpec)

		var h = paddingTop + paddingBottom
		var childLeft = paddingLeft

		val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		var newLine = true
		var lines = 0

		for(i in 0 until childCount) {
			val child = getChildAt(i)
			measureChild(child, unspecified, unspecified)
			val params = child.layoutParams as MarginLayoutParams

			// Unlike onLayout there is no first-child guard, but newLine already starts true, so
			// the first row is counted either way.
			val canAddNewLine = (child.measuredWidth + childLeft + params.leftMargin) > (width - paddingRight)
			if(!canAddNewLine){
				childLeft += child.measuredWidth + params.leftMargin + params.rightMargin
			}else{
				newLine = true
				childLeft = paddingLeft + child.measuredWidth + params.leftMargin + params.rightMargin
			}

			// each started line adds the height of its first child
			if(newLine) {
				lines++
				newLine = false
				// Only a row's opening child sets its height, so a taller child later in the row
				// is not counted.
				h += child.measuredHeight + params.topMargin
				h += params.bottomMargin
				if(lines == maxLines) {
					break
				}
			}
		}

		// EXACTLY keeps the given height, AT_MOST shrinks to content unless MATCH_PARENT, and
		// other modes use content; for example AT_MOST 500 with content 120 and WRAP_CONTENT gives
		// 120.
		when(mode) {
			MeasureSpec.EXACTLY -> Unit
			MeasureSpec.AT_MOST -> {
				if(h < height) {
					height = if(layoutParams.height == LayoutParams.MATCH_PARENT) height
					else h
				}
			}
			else -> height = h
		}
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
	}

	fun getItems() = items.toList()

	fun setItems(value: List<String>) {
		items = value.toMutableList()
		removeAllViews()
		items.forEach {
			val textView = LayoutInflater.from(context).inflate(itemLayoutId, this, false) as TextView
			textView.text = it
			// A handler is attached only if a callback is set, and ItemClickListener reads the
			// field when clicked.
			textView.setOnClickListener(onItemClickListener?.let { ItemClickListener(textView, this@StaggeredTextLayout) })
			addView(textView)
		}
	}

	/**
	 * Existing children get the new callback directly, and null removes their handlers.
	 */
	fun setOnItemClickListener(value: ((TextView) -> Unit)?) {
		onItemClickListener = value
		(0 until childCount).map { getChildAt(it) }
				.forEach { it.setOnClickListener(value?.let { listener -> CallbackClickListener(listener) }) }
	}

	override fun setLayoutParams(params: ViewGroup.LayoutParams) {
		// Wrapping depends on the full available width, so a WRAP_CONTENT width is widened to
		// MATCH_PARENT.
		if(params.width == LayoutParams.WRAP_CONTENT) params.width =  LayoutParams.MATCH_PARENT
		super.setLayoutParams(params)
	}

	private class ItemClickListener(private val view: TextView, private val layout: StaggeredTextLayout) : View.OnClickListener {
		override fun onClick(v: View) {
			layout.onItemClickListener!!.invoke(view)
		}
	}

	private class CallbackClickListener(private val listener: (TextView) -> Unit) : View.OnClickListener {
		override fun onClick(v: View) {
			listener.invoke(v as TextView)
		}
	}

}
