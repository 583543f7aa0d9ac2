/*
 * Checks the widget configuration screen. Opened with a configure intent carrying a widget id, it
 * stores mail, subject and language under that id on save. It then redraws the widget, returns
 * RESULT_OK with the id and finishes. Reopening for the same id prefills every field from the
 * stored values, and opening without an id cancels at once.
 */
package teltetra.jozkar.teltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TelteTraConfigureActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager shadowManager = shadowOf(AppWidgetManager.getInstance(context));

    private Activity open(int widgetId) {
        // The id travels as EXTRA_APPWIDGET_ID, the way a launcher starts a configure activity.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() drives the screen to resumed, so it has already read the id and filled its
        // fields.
        return Robolectric.buildActivity(TelteTraConfigureActivity.class, intent).setup().get();
    }

    @Test
    public void saveStoresSettingsDrawsTheWidgetAndReopensPrefilled() {
        int id = shadowManager.createWidget(TelteTra.class, R.layout.say_and_send);
        Activity screen = open(id);
        ((EditText) screen.findViewById(R.id.mail)).setText("jana.novak@posta.cz");
        ((EditText) screen.findViewById(R.id.subject)).setText("Note");
        ((Spinner) screen.findViewById(R.id.language)).setSelection(1);
        screen.findViewById(R.id.save).performClick();

        assertEquals("jana.novak@posta.cz", TelteTraConfigureActivity.loadPreference(context, id, "mail"));
        assertEquals("Note", TelteTraConfigureActivity.loadPreference(context, id, "subj"));
        assertEquals("1", TelteTraConfigureActivity.loadPreference(context, id, "lang"));
        // The widget text shows the local part, a newline and the domain in parentheses, which
        // proves that save redrew the widget.
        assertEquals("jana.novak\n(posta.cz)",
                ((TextView) shadowManager.getViewFor(id).findViewById(R.id.widgMail)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result must carry the same id, or the host could not tell which widget the
        // configuration was for.
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());

        // A second screen for the same id checks that the stored values are loaded back into the
        // fields.
        Activity again = open(id);
        assertEquals("jana.novak@posta.cz", ((EditText) again.findViewById(R.id.mail)).getText().toString());
        assertEquals("Note", ((EditText) again.findViewById(R.id.subject)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.language)).getSelectedItemPosition());
    }

    @Test
    public void withoutAWidgetIdItCancels() {
        // No intent extras means no widget id, so the screen finishes with RESULT_CANCELED during
        // setup.
        Activity screen = Robolectric.buildActivity(TelteTraConfigureActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
