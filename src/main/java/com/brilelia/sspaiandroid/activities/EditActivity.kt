/*
 * Lets the user edit a single text value and hands it back to the caller. startTargetActivity
 * passes a title, the content and a length limit as extras and starts this screen for a result
 * with request code 0. onCreate fills the editor, title and counter from those extras. A
 * TextWatcher keeps the counter showing length over limit and cuts off any text beyond the limit.
 * The right-hand button returns the edited text and the title with RESULT_OK.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import org.jetbrains.anko.onClick

class EditActivity : BaseActivity() {
    companion object {
        /**
         * max defaults to 20 characters when the caller gives none.
         */
        fun startTargetActivity(srcActivity: BaseActivity, title: String, content: String, max: Int = 20) {
            val intent = Intent(srcActivity, EditActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("content", content)
            intent.putExtra("max", max)
            srcActivity.startActivityForResult(intent, 0)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        leftButton.visibility = View.VISIBLE
        textViewTitle.visibility = View.VISIBLE
        buttonRightText.visibility = View.VISIBLE
        leftButton.setOnClickListener {
            finish()
        }
        // The non-null assertions throw if the activity starts without extras, so it expects to be
        // launched through startTargetActivity.
        var title = intent.extras!!.getString("title")
        val content = intent.extras!!.getString("content")
        val max: Int = intent.extras!!.getInt("max")
        findViewById<EditText>(R.id.editTextInput).setText(content, TextView.BufferType.EDITABLE)
        textViewTitle.text = title
        val textViewLimit: TextView = findViewById(R.id.textViewLimit)
        // The counter reads "length/limit", for example "5/20" for a five-character value with the
        // default limit.
        textViewLimit.text = "${content.length}/${max}"
        buttonRightText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
        buttonRightText.onClick {
            val intent = Intent()
            val editText: EditText = findViewById(R.id.editTextInput)
            intent.putExtra("content", editText.text.toString())
            intent.putExtra("title", textViewTitle.text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        findViewById<EditText>(R.id.editTextInput).addTextChangedListener(object: TextWatcher {
            val editText: EditText = findViewById(R.id.editTextInput)
            val maxLen = max
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                val textViewLimit: TextView = findViewById(R.id.textViewLimit)
                val editText: EditText = findViewById(R.id.editTextInput)
                textViewLimit.text = "${editText.text.length}/${max}"
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val textViewLimit: TextView = findViewById(R.id.textViewLimit)
                val editText: EditText = findViewById(R.id.editTextInput)
                // This runs after every edit, so the counter ends up with the new length even
                // though beforeTextChanged writes to it first.
                textViewLimit.text = "${editText.text.length}/${max}"
            }

            override fun afterTextChanged(s: Editable) {
                var editEnd = 0
                val editable = editText.text
                val len = editable.length

                // With maxLen 20, a paste that reaches 25 characters with the cursor at 25 keeps
                // the first 20 characters and moves the cursor to 20. A cursor at 5 stays at 5.
                if (len > maxLen) {
                    val selEndIndex = Selection.getSelectionEnd(editable)
                    val str = editable.toString()
                    //截取新字符串
                    val newStr = str.substring(0, maxLen)
                    // setText fires this watcher again, but the new text is exactly maxLen long,
                    // so the nested call skips this branch and does not loop.
                    editText.setText(newStr)
                    val newEditable = editText.getText()

                    //新字符串的长度
                    val newLen = newEditable.length
                    //旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        editEnd = newLen
                    } else {
                        editEnd = selEndIndex
                    }
                    Selection.setSelection(newEditable, editEnd)
                }
            }


        })
    }
}
