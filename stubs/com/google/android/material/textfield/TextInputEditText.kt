/* Stand-in for Material's TextInputEditText, whose library needs resources that Debian's aapt can't build. */
package com.google.android.material.textfield

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * Extends plain EditText rather than AppCompatEditText, so no TextInputLayout hint handling
 * applies.
 */
class TextInputEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs)
