/*
 * Checks the TelteTra widget provider. The tests cover how it shows the configured address and
 * language flag and how the widget's maximum width decides which views are visible. They also
 * check what the record button launches and that deleting one widget clears only its own settings.
 * After each provider call, reconstructWidgetViewAsIfPhoneWasRotated rebuilds the view from the
 * last RemoteViews the provider applied, so the assertions see what a host would show.
 */
package teltetra.jozkar.teltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TelteTraTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager shadowManager = shadowOf(manager);

    /** Places a widget, configures it, lets Android update it, resizes it and redraws it from what it last got. */
    private int widget(String mail, int maxWidth) {
        int id = shadowManager.createWidget(TelteTra.class, R.layout.say_and_send);
        TelteTraConfigureActivity.savePreference(context, id, mail, "1", "Note");
        // onUpdate is called directly, as the system would call it when the widget is placed.
        shadowManager.getAppWidgetProviderFor(id).onUpdate(context, manager, new int[] {id});
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        // The maximum width is stored in the widget's options; the width cases show that the
        // provider decides visibility from it.
        manager.updateAppWidgetOptions(id, size);
        shadowManager.reconstructWidgetViewAsIfPhoneWasRotated(id);
        return id;
    }

    private static String shownMail(View widget) {
        return ((TextView) widget.findViewById(R.id.widgMail)).getText().toString();
    }

    @Test
    public void showsAddressAndFlagOfTheConfiguredLanguage() {
        View view = shadowManager.getViewFor(widget("jana.novak@posta.cz", 350));
        assertEquals("jana.novak\n(posta.cz)", shownMail(view));
        BitmapDrawable flag = (BitmapDrawable) ((ImageView) view.findViewById(R.id.flag)).getDrawable();
        // One pixel is compared with the cz drawable, which confirms that language index "1" picks
        // that flag.
        assertEquals(BitmapFactory.decodeResource(context.getResources(), R.drawable.cz).getPixel(0, 0),
                flag.getBitmap().getPixel(0, 0));
    }

    @Test
    public void showsInvalidMailForAnAddressWithoutDomainOrNone() {
        String invalid = context.getString(R.string.invalidMail);
        // An address without "@" shows its text, a newline and the invalidMail string, while a
        // null address shows invalidMail alone.
        assertEquals("jana\n" + invalid, shownMail(shadowManager.getViewFor(widget("jana", 350))));
        assertEquals(invalid, shownMail(shadowManager.getViewFor(widget(null, 350))));
    }

    @Test
    public void widthDecidesWhatShows() {
        // Each row holds the max width, the expected mail visibility and the expected flag
        // visibility: 150 hides both, 250 shows only the mail and 350 shows both.
        int[][] cases = {{150, View.GONE, View.GONE}, {250, View.VISIBLE, View.GONE}, {350, View.VISIBLE, View.VISIBLE}};
        for (int[] c : cases) {
            int id = widget("jana.novak@posta.cz", c[0]);
            // The second pass follows a plain onUpdate that carries no new size, so visibility
            // must come from the stored width options.
            for (int update = 0; update < 2; update++) {
                assertEquals(c[1], shadowManager.getViewFor(id).findViewById(R.id.widgMail).getVisibility());
                assertEquals(c[2], shadowManager.getViewFor(id).findViewById(R.id.flag).getVisibility());
                shadowManager.getAppWidgetProviderFor(id).onUpdate(context, manager, new int[] {id});
                shadowManager.reconstructWidgetViewAsIfPhoneWasRotated(id);
            }
        }
        // A widget that was never configured or sized shows neither the mail nor the flag.
        View fresh = shadowManager.getViewFor(shadowManager.createWidget(TelteTra.class, R.layout.say_and_send));
        assertEquals(View.GONE, fresh.findViewById(R.id.widgMail).getVisibility());
        assertEquals(View.GONE, fresh.findViewById(R.id.flag).getVisibility());
    }

    @Test
    public void recordStartsRecognitionThatAnswersToSendMail() {
        int id = widget("jana.novak@posta.cz", 150);
        shadowManager.getViewFor(id).findViewById(R.id.record).performClick();
        Intent recognize = shadowOf(context).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        // Language index "1" becomes the "cs-CZ" recognition tag.
        assertEquals("cs-CZ", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(context.getString(R.string.recognition), recognize.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // FLAG_ACTIVITY_NEW_TASK is required because the launch comes from a widget and not from
        // an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, recognize.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent results = recognize.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        // getSavedIntent exposes the PendingIntent's target without firing it.
        Intent mail = shadowOf(results).getSavedIntent();
        assertEquals(SendMail.class.getName(), mail.getComponent().getClassName());
        assertEquals(id, mail.getIntExtra("widgetId", -1));
    }

    @Test
    public void deletingAWidgetDropsOnlyItsSettings() {
        int kept = shadowManager.createWidget(TelteTra.class, R.layout.say_and_send);
        int removed = shadowManager.createWidget(TelteTra.class, R.layout.say_and_send);
        for (int id : new int[] {kept, removed}) {
            TelteTraConfigureActivity.savePreference(context, id, "jana@posta.cz", "1", "Note");
            // The int overload stores a value under "count", so every key checked below has been
            // written for both widgets.
            TelteTraConfigureActivity.savePreference(context, id, 3);
        }
        shadowManager.getAppWidgetProviderFor(removed).onDeleted(context, new int[] {removed});
        // An id never written gives the unset value for each key, so the check does not depend on
        // what that default is.
        int unset = removed + 100;
        for (String key : new String[] {"mail", "lang", "subj", "count"}) {
            String unsetValue = TelteTraConfigureActivity.loadPreference(context, unset, key);
            // The deleted widget reads as unset on every key, while the kept widget still holds
            // its values.
            assertEquals(unsetValue, TelteTraConfigureActivity.loadPreference(context, removed, key));
            assertNotEquals(unsetValue, TelteTraConfigureActivity.loadPreference(context, kept, key));
        }
    }
}
