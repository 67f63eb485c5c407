/*
 * Builds the win dialog entirely in code: a vertical, centred, padded column holding the message
 * in white 24 sp text, the winner colour's piece art in an 80 by 80 pixel image and an OK button
 * that dismisses the dialog.
 */
package fennefen.ludoclassic24.gameold54j;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the winner's message and piece; OK closes it.
 */
public class WinDialog extends Dialog {
    TextView messageText;
    Button okButton;

    WinDialog(Activity activity, String message, int winCount, char winnerColor) {
        super(activity);
        // Must come before setContentView, as Android accepts window features only before content
        // is added; it removes the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 40, 40, 40);

        messageText = new TextView(activity);
        messageText.setText(message);
        messageText.setTextColor(Color.WHITE);
        messageText.setTextSize(24);
        layout.addView(messageText);

        ImageView piece = new ImageView(activity);
        // Piece.artOf gives 0 for any character other than g, r, b or y, and a background resource
        // of 0 leaves the image blank.
        piece.setBackgroundResource(Piece.artOf(winnerColor));
        layout.addView(piece, new LinearLayout.LayoutParams(80, 80));

        okButton = new Button(activity);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
        // A plain Dialog wraps its content; the message needs the screen's width to stay on one line.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
