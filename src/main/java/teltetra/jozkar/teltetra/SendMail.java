/*
 * Receives the speech recognizer's results through the pending intent built in
 * TelteTra.updateAppWidget, then picks the most confident transcript and hands it to a mail app as
 * the message body. The widget id in the intent selects that widget's stored preferences. The
 * stored counter is raised and saved before the mail is built, so each send carries a new number
 * in its subject. The activity then finishes without showing any screen of its own.
 */
package teltetra.jozkar.teltetra;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class SendMail extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // widgetId comes from the extra put in TelteTra.updateAppWidget.
        int widgetId = getIntent().getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);



        // The results list is read without a null check, and its entries line up by position with
        // the confidence scores read next.
        ArrayList<String> results = getIntent().getExtras()
                                                      .getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
        float[] conf = getIntent().getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
        for(String r: results)
            Log.d("RESULT",r);

        // Pick the result with the highest confidence
        float best = -2;
        // Starts below any score of -1 or above. On ties, or without scores, the earlier result wins.
        int index = 0;
        // With scores {0.4, 0.9, 0.9}, index ends at 1, because only a strictly greater score
        // replaces best.
        for(int i = 0; conf != null && i < conf.length; i++)
            if(conf[i] > best){
                best = conf[i];
                index = i;
            }

        // A counter that was never saved loads as "0", so a widget's first mail is numbered 1.
        int count = Integer.parseInt(TelteTraConfigureActivity.loadPreference(SendMail.this,
                                                                                widgetId,
                                                                                "count")) + 1;
        TelteTraConfigureActivity.savePreference(SendMail.this, widgetId, count);

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");

        email.putExtra(Intent.EXTRA_EMAIL, new String[] {TelteTraConfigureActivity.loadPreference(SendMail.this, widgetId, "mail")});
        // The subject is the stored prefix, a space, then the defaultSubject format string filled
        // in with the new count.
        email.putExtra(Intent.EXTRA_SUBJECT, TelteTraConfigureActivity.loadPreference(SendMail.this, widgetId, "subj") +
                                                               " " +
                                                               String.format(getResources().getString(R.string.defaultSubject), count));
        email.putExtra(Intent.EXTRA_TEXT, results.get(index));

        try {
            // The chooser lets the user pick the mail app, and the toast appears only when no
            // activity can handle the intent.
            startActivity(Intent.createChooser(email, getResources().getString(R.string.sendMail)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(SendMail.this, getResources().getString(R.string.noMail), Toast.LENGTH_SHORT).show();
        }

        // Finishing right away is enough, because the chooser runs as a separate activity.
        finish();
    }
}
