/*
 * Drives the dictation-to-mail path end to end under Robolectric. dictate places and configures a
 * widget, clicks its record button and fires the recognizer's results PendingIntent with chosen
 * transcripts and scores, then returns the launch that this produces. send builds SendMail from
 * that launch, and mail unwraps the chooser SendMail starts. The tests check which transcript
 * becomes the body, that the subject carries a per-widget send count that advances, and that a
 * missing mail app gives a toast but still counts.
 */
package teltetra.jozkar.teltetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SendMailTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager shadowManager = shadowOf(AppWidgetManager.getInstance(context));

    /** Places a configured widget, taps record and answers as the recognizer would; returns what that starts. */
    private Intent dictate(float[] scores, String... transcripts) throws Exception {
        // The widget uses the TelteTra provider and the same layout as the real widget, so the
        // view lookups below find its buttons.
        int id = shadowManager.createWidget(TelteTra.class, R.layout.say_and_send);
        // Arguments are mail, language index and subject, in that order, as the configure tests
        // read them back under "mail", "lang" and "subj".
        TelteTraConfigureActivity.savePreference(context, id, "jana.novak@posta.cz", "1", "Note");
        // Draws the widget so that its record button holds the click action the next line fires.
        TelteTra.updateAppWidget(context, AppWidgetManager.getInstance(context), id);
        shadowManager.getViewFor(id).findViewById(R.id.record).performClick();
        // The first launch after the click is the recognizer; its results PendingIntent is what a
        // real recognizer would answer through.
        PendingIntent results = shadowOf(context).getNextStartedActivity()
                .getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        // Transcripts and scores go in the same order, so scores[i] belongs to transcripts[i];
        // scores may be null, as in the tie test.
        results.send(context, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(transcripts)))
                .putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, scores));
        // What the PendingIntent starts is the SendMail launch, carrying the widgetId extra.
        return shadowOf(context).getNextStartedActivity();
    }

    private static Activity send(Intent start) {
        // setup() runs the lifecycle through resume, so SendMail does its whole job here.
        return Robolectric.buildActivity(SendMail.class, start).setup().get();
    }

    private static Intent mail(Activity sendMail) {
        // SendMail wraps the mail in a chooser, and the real mail intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(sendMail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendsTheBestTranscriptAsANumberedMail() throws Exception {
        // Scores 0.2 and 0.9 make the second transcript the best one, so "hello there" is expected
        // as the body.
        Activity sendMail = send(dictate(new float[] {0.2f, 0.9f}, "hello", "hello there"));
        Intent mail = mail(sendMail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"jana.novak@posta.cz"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Subject is the configured "Note", a space, then defaultSubject formatted with the count,
        // which is 1 on a widget's first send.
        assertEquals("Note " + String.format(context.getString(R.string.defaultSubject), 1),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello there", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sendMail.isFinishing());
    }

    @Test
    public void earlierTranscriptWinsATieOrWithoutScoresAndTheNextSendCountsOn() throws Exception {
        // With no scores, the first transcript is used.
        assertEquals("first", mail(send(dictate(null, "first", "second"))).getStringExtra(Intent.EXTRA_TEXT));
        // Equal scores of 0.5 keep the earlier transcript. Sending the same launch twice shows the
        // count for this widget moving to 2.
        Intent start = dictate(new float[] {0.5f, 0.5f}, "first", "second");
        assertEquals("first", mail(send(start)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Note " + String.format(context.getString(R.string.defaultSubject), 2),
                mail(send(start)).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withoutAMailAppItToastsAndStillCounts() throws Exception {
        Intent start = dictate(new float[] {0.7f}, "hello");
        // Makes starting an activity fail when nothing resolves it, which stands in for a device
        // without a mail app.
        shadowOf(context).checkActivities(true);
        Activity sendMail = send(start);
        assertEquals(context.getString(R.string.noMail), ShadowToast.getTextOfLatestToast());
        // The count is stored as the string "1" under the widget's id even though no mail went
        // out.
        assertEquals("1", TelteTraConfigureActivity.loadPreference(context, start.getIntExtra("widgetId", -1), "count"));
        assertTrue(sendMail.isFinishing());
    }
}
