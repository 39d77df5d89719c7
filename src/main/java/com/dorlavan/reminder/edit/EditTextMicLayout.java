/*
 * Wraps an EditText with an image button at its right edge that either starts speech recognition
 * or clears the text. Mic mode is used only when it is enabled in XML and speech is available. In
 * that mode a text watcher swaps the icon between the mic, for an empty field, and the clear icon,
 * for any text. The field's random id also serves as the request code for the speech activity, so
 * the host activity matches the result and passes it to setTextToEdit.
 */
package com.dorlavan.reminder.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.common.Analytics;
import app.common.util.SpeechChecks;
import app.common.ViewUtil;

import com.dorlavan.reminder.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class EditTextMicLayout extends RelativeLayout implements View.OnClickListener {
	private EditText edit;
	private ImageButton btn;
	private boolean isMicActive = false;
	private String mic_active_tag = "icon_mic";
	private ClearListener listener = null;


	public EditTextMicLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateViews(context, attrs);
	}

    public EditTextMicLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        inflateViews(context, attrs);
    }

	/**
	 * Builds four random digits and parses them, which gives a value from 0 to 9999; for example
	 * "0042" becomes 42.
	 */
	private static int randomId() {
		StringBuffer randNumStr = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			randNumStr.append("1234567890".charAt((int) (Math.random() * 10)));
		}
		return Integer.parseInt(randNumStr.toString());
	}


	private void inflateViews(Context context, AttributeSet attrs) {
		// The field receives this layout's own attributes, so attributes set on the layout in XML
		// are applied to the EditText.
		edit = new EditText(context, attrs);
		edit.setId(randomId());
		edit.setBackgroundResource(R.drawable.bg_edit_text);
		edit.setTextColor(Color.BLACK);
		edit.setHintTextColor(Color.GRAY);
		int width = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "layout_width", LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		this.edit.setLayoutParams(rlp);
		addView(this.edit);

		btn = new ImageButton(context);
		btn.setOnClickListener(this);
		btn.setBackgroundColor(Color.TRANSPARENT);

		RelativeLayout.LayoutParams r1lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The button aligns to the field's right edge, which is why the field needs its id before
		// this rule is added.
		r1lp.addRule(RelativeLayout.ALIGN_RIGHT, edit.getId());
		r1lp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(btn, r1lp);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextEditMicLayoutAttrs);
		// The mic is offered only when that attribute is true and speech recognition is available.
		isMicActive = a.getBoolean(R.styleable.TextEditMicLayoutAttrs_micActive, false);
		isMicActive = isMicActive && SpeechChecks.isSpeechAvailable(context);

		a.recycle();
		// Passing true shows the mic when mic mode is active and the clear icon otherwise.
		updateMicIcon(true);
		if (isMicActive) {
			edit.addTextChangedListener(textWatcher);
		}
	}


	public EditText getEdit() {
		return edit;
	}

	public int getRequestCode() {
		return edit.getId();
	}

	public String getText() {
		return this.edit.getText().toString();
	}


	@Override
	public void onClick(View v) {
		// Tags are compared by reference, which matches here because the tag is set from this same
		// field.
		if (btn.getTag() == mic_active_tag) {
			// Вызываем диалог распознавания
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			((Activity) getContext()).startActivityForResult(i, edit.getId());
		} else {
			edit.setText("");
			if (listener != null) {
				listener.onClear();
			}
		}
	}

	public void setBtnClearListener(ClearListener listener) {
		this.listener = listener;
	}

	public interface ClearListener {
		void onClear();
	}


	public void setText(String text) {
		edit.setText(text);
	}


	private void updateMicIcon(boolean microphone) {
		if (isMicActive && microphone) {
			btn.setImageResource(android.R.drawable.ic_btn_speak_now);
			btn.setPadding(0, 0, ViewUtil.dpToPx(3), 0);
			btn.setTag(mic_active_tag);
		} else if (btn.getTag() != "icon_clear") {
			btn.setImageResource(android.R.drawable.presence_offline);
			btn.setPadding(0, 0, ViewUtil.dpToPx(8), 0);
			btn.setTag("icon_clear");
		}
	}


	public void setTextToEdit(Intent data) {
		edit.setText(getSpeechResult((Activity) getContext(), data));
	}


	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateMicIcon(edit.length() == 0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	public static String getSpeechResult(final Activity activity, Intent data) {
		WeakReference<Activity> wr = new WeakReference<>(activity);
		ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
		String txt = "";
		if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
			txt = thingsYouSaid.get(0);
			// Only texts longer than two characters get a capital first letter, so "buy milk"
			// becomes "Buy milk" while "ok" stays as it is. The analytics event is logged only
			// when at least one result came back; with no results an empty string is returned.
			if (txt.length() > 2) {
				txt = txt.substring(0, 1).toUpperCase(Locale.getDefault()) + txt.substring(1);
			}
			Analytics.logSelectContent(wr.get(), "Микрофон", null);
		}
		return txt;
	}

}
