/*
 * Runs a six-card number trick. Each yes or no answer moves a shared step counter to the next
 * card, and each yes adds that card's power-of-two weight to a running total, which is shown after
 * a drumroll. The lifecycle methods own the audio: onStart builds the drumroll MediaPlayer,
 * onResume builds the SoundPool and starts its looping background sound, and onStop releases both,
 * so the click handlers and onCompletion rely on onStart and onResume having run. When the
 * drumroll ends, the total and a retry button appear, and retry restarts the activity with fresh
 * state.
 */
package jp.co.selsaro.android.magicnumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MagicNumberActivity extends Activity implements MediaPlayer.OnCompletionListener {

	private MediaPlayer mMediaPlayer = null;
	private SoundPool mSoundPool;
	/**
	 * Sample ids returned by SoundPool.load, in the index order set in onResume.
	 */
	private int mSounds[] = new int[3];
	/**
	 * Stream id of the looping background sound, kept so it can be stopped before the drumroll and
	 * in onStop.
	 */
	private int mLoopStream = 0;
	/**
	 * Card step, which runs from 1 to 6 while cards are shown; each answer reads it to pick the
	 * next card.
	 */
	private int flag = 0;
	private TextView mQuestionText;
	private TextView mResultText;
	private Button mYesButton;
	private Button mNoButton;
	private Button mRetryButton;
	private ImageView mNumberHitImageview;

	/**
	 * Sum of the weights of the cards answered yes, from 0 when all six are no to 1+2+4+8+16+32 =
	 * 63 when all are yes.
	 */
	private int ResultVar = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The card step starts at 1; a retry creates a new instance, so this and ResultVar begin
		// again from their initial values.
		flag = 1;
		ImageView image = (ImageView) findViewById(R.id.ImageView);
		Animation anime = AnimationUtils.loadAnimation(this, R.anim.anim);
		image.setAnimation(anime);
		mQuestionText = (TextView)findViewById(R.id.question_text);
		mNumberHitImageview = (ImageView)findViewById(R.id.number_hit_imageview);
		mResultText = (TextView)findViewById(R.id.result_text);
		mYesButton = (Button)findViewById(R.id.yes_button);
		mNoButton = (Button)findViewById(R.id.no_button);
		mRetryButton = (Button)findViewById(R.id.retry_button);
		// Each call builds a separate Typeface from the same asset file, one for each of the three
		// views.
		mResultText.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/strenuous 3d.ttf"));
		mYesButton.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/strenuous 3d.ttf"));
		mNoButton.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/strenuous 3d.ttf"));

		initButtons();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		try {
			// A new pool is built on every resume, and the previous one is released first, as a pause
			// without a stop leaves it open. Index 0 is the looping background sound, 1 is the button
			// click and 2 plays after the drumroll.
			if (mSoundPool != null) {
				mSoundPool.release();
			}
			// Allows up to three simultaneous streams on the music stream; the last argument is
			// the sample-rate converter quality.
			mSoundPool = new SoundPool(3,AudioManager.STREAM_MUSIC,0);
			mSounds[0] = mSoundPool.load(this,R.raw.rec_22,0);
			mSounds[1] = mSoundPool.load(this,R.raw.push53,0);
			mSounds[2] = mSoundPool.load(this,R.raw.drumroll_2,0);
			// load works asynchronously, and this sleep blocks the calling thread for one second
			// before the loop below is started; an interrupt is only logged, and play still runs.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e("looper", "InterruptedException");
		}
		
		// A loop count of -1 repeats the sample until it is stopped; priority 1 is above the click
		// and result sounds, which use 0.
		mLoopStream = mSoundPool.play(mSounds[0], 1F, 1F, 1, -1, 1F);
		// A drumroll that a stop cut short plays again without the loop, so the result still shows.
		if (mNoButton.getVisibility() == View.INVISIBLE && mRetryButton.getVisibility() != View.VISIBLE) {
			mSoundPool.stop(mLoopStream);
			mMediaPlayer.start();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player is recreated on every start because onStop releases it. Any exception from
		// prepare is only printed, and the player from create is used as it is.
		mMediaPlayer = MediaPlayer.create(this, R.raw.drumroll_1);
		mMediaPlayer.setLooping(false);
		try {
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Registering this activity sends the end of the drumroll to onCompletion, which shows the
		// result.
		mMediaPlayer.setOnCompletionListener(this);

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onStop() {
		super.onStop();

		// The player is stopped before release, and the field is nulled afterwards, so onStart
		// must build a new player before it is used again.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		// The loop stream is stopped before the pool itself is released; onResume builds a new
		// pool when the activity comes back.
		mSoundPool.stop(mLoopStream);

		mSoundPool.release();

	}

	/**
	 * Runs when the drumroll finishes. It plays sample 2 once (loop 0), shows the total in decimal
	 * and makes retry visible, and the visible retry button is what the check in onResume reads to
	 * know the result was already shown.
	 */
	public void onCompletion(MediaPlayer mp) {
		mSoundPool.play(mSounds[2], 1.0F, 1.0F, 0, 0, 1.0F);
		mResultText.setText(String.valueOf(ResultVar));
		mRetryButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Only attaches listeners; onCreate calls it after the views are looked up, because the
	 * handlers use those fields.
	 */
	private void initButtons() {
		
		mYesButtonClick();
		mNoButtonClick();
		mRetryButtonClick();

	}

	// Each "yes" adds the bit weight of the card currently shown
	private void mYesButtonClick() {
		mYesButton.setOnClickListener(new OnClickListener() {	
			public void onClick (View v) {
				mSoundPool.play(mSounds[1],1.0F,1.0F,0,0,1F);
				// Each case shows the next card and adds the weight 2^(flag-1), which is 1, 2, 4,
				// 8, 16 or 32 for flags 1 to 6. For example, yes on cards 1, 3 and 4 gives 1 + 4 +
				// 8 = 13.
				switch(flag) {
				case 1 :
					mQuestionText.setText(R.string.question2_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_2);
					flag+=1;
					ResultVar +=1;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					
					break;
				case 2 :
					mQuestionText.setText(R.string.question3_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_3);
					flag+=1;
					ResultVar +=2;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				case 3 :
					mQuestionText.setText(R.string.question4_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_4);
					flag+=1;
					ResultVar +=4;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				case 4 :
					mQuestionText.setText(R.string.question5_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_5);
					flag+=1;
					ResultVar +=8;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				case 5 :
					mQuestionText.setText(R.string.question6_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_6);
					flag+=1;
					ResultVar +=16;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				// The sixth answer hides the card and both answer buttons, so no further clicks
				// reach this switch. It then stops the background loop and starts the drumroll.
				case 6 :
					mQuestionText.setText(R.string.question7_text);
					mNumberHitImageview.setVisibility(View.INVISIBLE);
					mYesButton.setVisibility(View.INVISIBLE);
					mNoButton.setVisibility(View.INVISIBLE);
					flag+=1;
					ResultVar +=32;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					mSoundPool.stop(mLoopStream);
					// The drumroll is rewound to its start before it plays; its end triggers
					// onCompletion.
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
					break;
				}
			}
		});
	}
	/**
	 * Mirrors the yes handler step for step but adds 0, so only yes answers change the total.
	 */
	private void mNoButtonClick() {
		mNoButton.setOnClickListener(new OnClickListener(){
			public void onClick (View v) {
				mSoundPool.play(mSounds[1],1.0F,1.0F,0,0,1F);
				switch(flag){
				case 1 :
					mQuestionText.setText(R.string.question2_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_2);
					flag+=1;
					ResultVar +=0;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				case 2 :
					mQuestionText.setText(R.string.question3_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_3);
					flag+=1;
					ResultVar +=0;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				case 3 :
					mQuestionText.setText(R.string.question4_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_4);
					flag+=1;
					ResultVar +=0;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				case 4 :
					mQuestionText.setText(R.string.question5_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_5);
					flag+=1;
					ResultVar +=0;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				case 5 :
					mQuestionText.setText(R.string.question6_text);
					mNumberHitImageview.setImageResource(R.drawable.ic_6);
					flag+=1;
					ResultVar +=0;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					break;
				// This last case leaves flag at 6, unlike the yes handler; the hidden buttons stop
				// any further clicks.
				case 6 :
					mQuestionText.setText(R.string.question7_text);
					mNumberHitImageview.setVisibility(View.INVISIBLE);
					mYesButton.setVisibility(View.INVISIBLE);
					mNoButton.setVisibility(View.INVISIBLE);
					ResultVar +=0;
					Log.e("フラグ",String.valueOf(flag));
					Log.e("値",String.valueOf(ResultVar));
					mSoundPool.stop(mLoopStream);
					mMediaPlayer.seekTo(0);
					mMediaPlayer.start();
					break;
				}
			}
			});
	}
	private void mRetryButtonClick() {
		mRetryButton.setOnClickListener(new OnClickListener(){
			public void onClick (View v) {
				mSoundPool.play(mSounds[1],1.0F,1.0F,0,0,1F);
				// A new instance of this same activity replaces the current one, so flag,
				// ResultVar and all the views start over from onCreate.
				Intent intent = new Intent(MagicNumberActivity.this, MagicNumberActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Builds dialog id 0 for the deprecated showDialog mechanism; any other id returns whatever
	 * the base class returns.
	 */
	protected Dialog onCreateDialog (int id) {
		Dialog dialog = super.onCreateDialog(id);
		if(id == 0) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View mView = inflater.inflate(R.layout.custom_dialog,null);

			AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
			mDialogBuilder.setIcon(R.drawable.ic_launcher);
			mDialogBuilder.setTitle(R.string.app_name);
			mDialogBuilder.setView(mView);

			mDialogBuilder.setPositiveButton(R.string.title_customdialog_button_message, new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int which) {
					// The button opens a market: search URI with request code 0 and then finishes
					// this activity.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:Example Publisher"));
					startActivityForResult(intent, 0);
					finish();
				}
			});

			dialog = mDialogBuilder.create();
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuccess = true;
		switch (item.getItemId()) {
		case R.id.menu1:
			showDialog(0);
			break;
		default:
			isSuccess = false;
		}
		return isSuccess;
	}

}
