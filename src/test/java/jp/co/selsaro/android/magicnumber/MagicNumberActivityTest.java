/*
 * Robolectric tests that drive MagicNumberActivity by clicking its buttons and then check the card
 * shown, the result text, the sounds played and the activities started. Each test starts from a
 * fresh activity built in startApp. Sounds are checked through the ShadowStreams pool, which
 * sounds() reads from the activity's mSoundPool field. Delayed work, such as the end of the
 * drumroll, runs only when a test advances the main looper clock.
 */
package jp.co.selsaro.android.magicnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering the shadow here makes every SoundPool the activity creates use ShadowStreams, so the
 * stream IDs and stop calls can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MagicNumberActivityTest.ShadowStreams.class)
public class MagicNumberActivityTest {

	/** A device counts stream IDs apart from sound IDs; this also notes stopped streams and release. */
	@Implements(SoundPool.class)
	public static class ShadowStreams extends ShadowSoundPool {
		/**
		 * Stream IDs handed out, in the order the pool played them.
		 */
		final List<Integer> streams = new ArrayList<>();
		/**
		 * Stream IDs passed to stop, kept so loopStopped can match them against the streams list.
		 */
		final List<Integer> stopped = new ArrayList<>();
		boolean released;

		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
			// The super call still records the playback, so wasResourcePlayed and
			// getResourcePlaybacks keep working.
			super._play(soundId, left, right, priority, loop, rate, playerId);
			// IDs start at 100 and rise by one per play: the first play gets 100 and the second
			// gets 101.
			streams.add(100 + streams.size());
			return streams.get(streams.size() - 1);
		}

		@Implementation
		protected void stop(int streamId) {
			// The call is only recorded and is not passed to the super class.
			stopped.add(streamId);
		}

		@Implementation
		protected void release() {
			released = true;
		}
	}

	/**
	 * This length is given as the media length in startApp and is also the time finishDrumroll
	 * advances, so the drumroll ends exactly within that wait.
	 */
	private static final int DRUMROLL_MS = 1500;
	private static final int[] QUESTIONS = {R.string.question1_text, R.string.question2_text,
			R.string.question3_text, R.string.question4_text, R.string.question5_text,
			R.string.question6_text};
	private static final int[] CARDS = {R.drawable.ic_1, R.drawable.ic_2, R.drawable.ic_3,
			R.drawable.ic_4, R.drawable.ic_5, R.drawable.ic_6};

	private ActivityController<MagicNumberActivity> controller;
	private MagicNumberActivity activity;

	@Before
	public void startApp() {
		// The host decodes no media; this stands for the device's decoder telling each length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DRUMROLL_MS, 0));
		// setup() runs the activity through create, start and resume, so the first card is already
		// shown.
		controller = Robolectric.buildActivity(MagicNumberActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void launcherStartsOnCardOneWithYesAndNoAndLoopsBackgroundSound() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(MagicNumberActivity.class.getName(), launch.getComponent().getClassName());
		assertCard(0);
		assertEquals("", text(R.id.result_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.yes_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_button).getVisibility());
		// isShown is false when the view or any of its parents is hidden.
		assertFalse(activity.findViewById(R.id.retry_button).isShown());
		assertTrue(sounds().wasResourcePlayed(R.raw.rec_22));
	}

	@Test
	public void answersWalkTheCardsAndTheNumberShowsAfterTheDrumroll() {
		// Yes on cards 1, 3 and 6 gives 1 + 4 + 32 = 37. This matches the next test, where yes on
		// cards 1 and 2 gives 1 + 2 = 3.
		boolean[] answers = {true, false, true, false, false, true};
		for (int card = 0; card < 5; card++) {
			answer(answers[card]);
			assertCard(card + 1);
		}
		answer(answers[5]);
		assertTrue(loopStopped());
		assertEquals(activity.getString(R.string.question7_text), text(R.id.question_text));
		assertFalse(activity.findViewById(R.id.number_hit_imageview).isShown());
		assertFalse(activity.findViewById(R.id.yes_button).isShown());
		assertFalse(activity.findViewById(R.id.no_button).isShown());
		// One push sound for each of the six answers.
		assertEquals(6, sounds().getResourcePlaybacks(R.raw.push53).size());
		assertEquals("", text(R.id.result_text));
		assertFalse(activity.findViewById(R.id.retry_button).isShown());

		finishDrumroll();
		assertEquals("37", text(R.id.result_text));
		assertTrue(activity.findViewById(R.id.retry_button).isShown());
		assertTrue(sounds().wasResourcePlayed(R.raw.drumroll_2));
	}

	@Test
	public void leavingMidQuizAndComingBackKeepsCardAndTotal() {
		answer(true);
		// The shadow is taken before leaving, so the check reads the pool that was in use before
		// the pause, whatever mSoundPool holds afterwards.
		ShadowStreams covered = sounds();
		controller.pause().resume();
		assertTrue(covered.released);
		answer(true);
		// The player is taken before the full stop. END is the state a MediaPlayer reaches once it
		// has been released.
		MediaPlayer left = ReflectionHelpers.getField(activity, "mMediaPlayer");
		controller.pause().stop().restart().start().resume();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(left).getState());
		assertCard(2);
		for (int card = 2; card < 6; card++) {
			answer(false);
		}
		assertTrue(loopStopped());
		// Leaving during the drumroll: on return it plays again without the loop under it.
		controller.pause().stop().restart().start().resume();
		assertTrue(loopStopped());
		finishDrumroll();
		assertEquals("3", text(R.id.result_text));
		assertTrue(activity.findViewById(R.id.retry_button).isShown());
	}

	@Test
	public void retryStartsANewQuizAndFinishesThisOne() {
		for (int card = 0; card < 6; card++) {
			answer(false);
		}
		finishDrumroll();
		activity.findViewById(R.id.retry_button).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MagicNumberActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuItemOpensDialogWhoseButtonSearchesTheStore() {
		// Pending main-thread work is run first, so the options menu exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu1, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button is expected to start a store search and then finish the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pub:Example Publisher", store.getDataString());
		assertTrue(activity.isFinishing());

		// Items the activity does not handle must return false.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
	}

	private void answer(boolean yes) {
		activity.findViewById(yes ? R.id.yes_button : R.id.no_button).performClick();
	}

	private void finishDrumroll() {
		// Advancing the main looper clock by the drumroll length lets the delayed end-of-drumroll
		// work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DRUMROLL_MS));
	}

	private void assertCard(int card) {
		assertEquals(activity.getString(QUESTIONS[card]), text(R.id.question_text));
		ImageView image = activity.findViewById(R.id.number_hit_imageview);
		// Checks the resource the shown drawable was loaded from, not only the question text.
		assertEquals(CARDS[card], shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean loopStopped() {
		// The first stream of each pool is the background loop.
		return sounds().stopped.contains(sounds().streams.get(0));
	}

	private ShadowStreams sounds() {
		// Reads the activity's current pool, which the lifecycle tests may replace.
		return Shadow.extract(ReflectionHelpers.getField(activity, "mSoundPool"));
	}
}
