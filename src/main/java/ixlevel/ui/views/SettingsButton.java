/*
 * Builds a card by inflating the settings_button layout into itself, filling the title and content
 * text from the sbTitle and sbContent XML attributes. Only the content text can be changed
 * afterwards, through setContentText.
 */
package ixlevel.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ixlevel.media.audiorecorder.R;

public final class SettingsButton extends CardView {

    private final TextView contentText;

    public SettingsButton(Context context) {
        this(context, null);
    }

    public SettingsButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as the root attaches the inflated views directly to the card.
        View view = LayoutInflater.from(context).inflate(R.layout.settings_button, this);
        TextView titleText = (TextView) view.findViewById(R.id.button_title);
        contentText = (TextView) view.findViewById(R.id.button_content);

        String title;
        String content;
        // With the one-argument constructor, attrs is null, so no XML values are set.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SettingsButton,
                0, 0);

        try {
            title = styledAttributes.getString(R.styleable.SettingsButton_sbTitle);
            content = styledAttributes.getString(R.styleable.SettingsButton_sbContent);
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            styledAttributes.recycle();
        }

        titleText.setText(title);
        contentText.setText(content);
    }

    public void setContentText(String text) {
        contentText.setText(text);
    }
}
