/*
 * Provides the per-widget settings screen and the SharedPreferences helpers that TelteTra and
 * SendMail use. onCreate reads the widget id from the launching intent, leaves a cancelled result
 * in place and fills the fields from any stored values. Pressing save writes the address, spinner
 * position and subject, redraws the widget and returns RESULT_OK with the id. Every value is
 * stored as a string under its kind name followed by the widget id, such as mail12 for widget 12.
 */
package teltetra.jozkar.teltetra;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public class TelteTraConfigureActivity extends Activity {

    private static final String PREFS_NAME = "teltetra.jozkar.teltetra.TelteTra";
    EditText email;
    EditText subject;
    Spinner language;
    /**
     * This stays INVALID_APPWIDGET_ID when the launching intent lacks the extra, and that makes
     * onCreate finish at once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            final Context context = TelteTraConfigureActivity.this;

            String mailActual = email.getText().toString();
            String subjectAct = subject.getText().toString();
            int position = language.getSelectedItemPosition();
            // The spinner position is stored as text, the form in which loadPreference returns it
            // and in which TelteTra parses it back to index country_code.
            savePreference(context, mAppWidgetId, mailActual, String.valueOf(position), subjectAct);


            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // apply updates the in-memory preferences at once, so this redraw already reads the
            // new address and language.
            TelteTra.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // Returning the id with RESULT_OK tells the host to keep the widget.
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    // Write the mail, language and subject to the SharedPreferences object for this widget
    static void savePreference(Context context, int appWidgetId, String mail, String lang,  String subj) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString("mail" + appWidgetId, mail);
        prefs.putString("lang" + appWidgetId, lang);
        prefs.putString("subj" + appWidgetId, subj);
        prefs.apply();
    }

    /**
     * Writes only the send counter and leaves the other three keys untouched.
     */
    static void savePreference(Context context, int appWidgetId, int count) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString("count" + appWidgetId, String.valueOf(count));
        prefs.apply();
    }


    static String loadPreference(Context context, int appWidgetId, String type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // lang and count default to "0" so that callers can parse them as integers even for a new
        // widget, while mail and subj default to null.
        if(type.equals("lang") || type.equals("count"))
            return prefs.getString(type + appWidgetId, "0");
        return prefs.getString(type + appWidgetId, null);
    }

    static void deletePreference(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove("mail" + appWidgetId);
        prefs.remove("lang" + appWidgetId);
        prefs.remove("subj" + appWidgetId);
        prefs.remove("count" + appWidgetId);
        prefs.apply();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // This is set first so that backing out, or finishing early below, makes the host drop the
        // widget being placed.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.say_and_send_configure);
        email = findViewById(R.id.mail);
        subject = findViewById(R.id.subject);
        language = findViewById(R.id.language);

        findViewById(R.id.save).setOnClickListener(mOnClickListener);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        email.setText(loadPreference(TelteTraConfigureActivity.this, mAppWidgetId, "mail"));
        subject.setText(loadPreference(TelteTraConfigureActivity.this, mAppWidgetId, "subj"));
        // For a new widget the language defaults to spinner position 0.
        language.setSelection(Integer.parseInt(loadPreference(TelteTraConfigureActivity.this, mAppWidgetId, "lang")));

    }
}
