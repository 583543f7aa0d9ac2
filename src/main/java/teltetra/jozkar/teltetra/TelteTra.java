/*
 * Draws each home-screen widget and wires its record button to a speech-recognition request whose
 * results go to SendMail. updateAppWidget reads the widget's stored address and language through
 * TelteTraConfigureActivity. It shows the address split at the @, picks a flag drawable from the
 * language's country code, sets visibility from the host's width and pushes the views. It is
 * called from onUpdate, from onAppWidgetOptionsChanged and from the configuration screen, while
 * onDeleted removes the widget's stored preferences.
 */
package teltetra.jozkar.teltetra;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class TelteTra extends AppWidgetProvider {


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {


        String mail = TelteTraConfigureActivity.loadPreference(context, appWidgetId, "mail");


        if(mail != null){
            String[] parts = mail.split("@");
            mail = parts[0] + "\n";

            if(parts.length > 1)
                mail += "(" + parts[1] + ")";
            else
                mail += context.getResources().getString(R.string.invalidMail);

        }
        else
            mail = context.getResources().getString(R.string.invalidMail);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.say_and_send);

        String[] countries = context.getResources().getStringArray(R.array.country_code);
        // The stored language is a position in the configuration spinner and indexes the
        // country_code array. When it was never set it loads as "0", which selects the first
        // entry.
        int lang = Integer.parseInt(TelteTraConfigureActivity.loadPreference(context, appWidgetId, "lang"));
        String country_code = countries[lang];
        // For a code such as en-US, the part after the hyphen, lowercased to us, names the flag
        // drawable that is looked up by identifier.
        String country = country_code.split("-")[1].toLowerCase();

        views.setTextViewText(R.id.widgMail, mail);
        views.setImageViewBitmap(R.id.flag, BitmapFactory.decodeResource(context.getResources(),
                                                                         context.getResources().getIdentifier(country,
                                                                                                      "drawable",
                                                                                                      context.
                                                                                                  getPackageName()
                                                                                                 )
                                                                        )
                                );


        // Request code is the widget id so that each widget keeps its own pending intents
        Intent mailInt = new Intent(context, SendMail.class);
        mailInt.putExtra("widgetId", appWidgetId);
        PendingIntent mailPending = PendingIntent.getActivity(context, appWidgetId, mailInt, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognize.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognize.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getResources().getString(R.string.recognition));
        recognize.putExtra(RecognizerIntent.EXTRA_LANGUAGE, country_code);
        recognize.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The recognizer adds its results to this pending intent's extras and sends it, which is
        // how SendMail receives EXTRA_RESULTS and the confidence scores.
        recognize.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, mailPending);
        Log.d("LANG", country_code);

        // Both pending intents use the widget id as request code, but their intents differ, so
        // neither replaces the other. FLAG_UPDATE_CURRENT refreshes their extras, such as the
        // language, on every update.
        views.setOnClickPendingIntent(R.id.record, PendingIntent.getActivity(context, appWidgetId, recognize, PendingIntent.FLAG_UPDATE_CURRENT));


        // Visibility is set on the same RemoteViews before they are pushed, so a single update
        // carries both the content and the layout.
        resizeWidget(appWidgetManager.getAppWidgetOptions(appWidgetId), views);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The host stores newOptions before this call, so updateAppWidget reads them.
        updateAppWidget(context, appWidgetManager, appWidgetId);

    }

    /**
     * Widths above 200 show the address, and widths above 300 also show the flag. For example, 250
     * shows the address but hides the flag, while 150 hides both. A missing width option reads as
     * 0 and hides both.
     */
    public static void resizeWidget(Bundle newOptions, RemoteViews views){
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

        if(maxWidth > 200){
            views.setViewVisibility(R.id.widgMail, View.VISIBLE);

            if(maxWidth > 300)
                views.setViewVisibility(R.id.flag, View.VISIBLE);
            else
                views.setViewVisibility(R.id.flag, View.GONE);

        }else{
            views.setViewVisibility(R.id.flag, View.GONE);
            views.setViewVisibility(R.id.widgMail, View.GONE);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);

        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            TelteTraConfigureActivity.deletePreference(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
