/*
 * Disables a ringing alarm only after the user answers a set number of arithmetic questions
 * correctly in a row, each with three answer buttons. onCreate loads the question count and
 * difficulty from AlarmPreferences unless initComplexity already set them. onCreateView builds the
 * buttons and shows the first question. onClick reads the tag on the tapped button. A correct
 * answer either lowers the remaining count or tells the host activity to disable the alarm; a
 * wrong answer beeps and restarts the count. The host activity must implement
 * InterfaceDisableAlarm, which onAttach checks.
 */
package com.alvelix.solidalarmsimple.view.disablers;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvelix.solidalarmcore.analytics.AlarmScreen;
import com.alvelix.solidalarmcore.analytics.AnalyticsApplication;
import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.model.AlarmPreferences;

import java.util.Random;

public class SALMathDisablerFragment extends Fragment implements
		View.OnClickListener {

	private InterfaceDisableAlarm listener;
	/**
	 * Stays null until initComplexity runs, and onCreate uses that null to decide whether to read
	 * preferences. It must be set before createQuestion, because the switch there unboxes it.
	 */
	private Integer COMPLEXITY = null;
	private Integer TRIES_NUMBER = null;

	/**
	 * Exclusive bound for Random.nextInt, so operands run from 0 to 99.
	 */
	private static final int NUMBERS_MAX = 100;
	/**
	 * With the +3 offset in createMediumQuestion, the factors run from 3 to 9.
	 */
	private static final int MEDIUM_NUMBERS_MAX = 7;
	/**
	 * With the +3 offset in createHardQuestion, each factor runs from 3 to 12.
	 */
	private static final int HARD_NUMBERS_MAX = 10;

	/**
	 * Difficulty codes read by createQuestion; any other value falls back to the easy questions.
	 */
	public static final int MATH_EASY = 0;
	public static final int MATH_NORMAL = 1;
	public static final int MATH_HARD = 2;

	public static final int TYPE = 0;

	/**
	 * Correct answers still needed before the alarm is disabled. It is shown in the label and
	 * reset to TRIES_NUMBER on any wrong answer.
	 */
	private int triesLeft;
	private String strQuestions;
	private String strLeft;

	/**************************************************
	 * Controls
	 *************************************************/
	TextView txtQuestion;
	TextView txtQuestionsLeft;
	Button[] btnAnswer = new Button[3];

	/**
	 * Built when the fragment is constructed and released in onDestroy.
	 */
	ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);

	/**************************************************
	 * View
	 *************************************************/
	private static View view;

	/**************************************************
	 * Functions
	 *************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// view is static, so a view from an earlier instance may still be attached to a parent. It
		// is detached before a new one is inflated.
		if (view != null) {
		    ViewGroup parent = (ViewGroup) view.getParent();
		    if (parent != null) {
		        parent.removeView(view);
			}
		}

		// If inflation throws InflateException, the exception is dropped and view keeps whatever
		// it held before.
		try {
			view = inflater.inflate(R.layout.fragment_math_disabler, container, false);
		} catch (InflateException e) {}

		txtQuestion = (TextView) view.findViewById(R.id.txtQuestion);
		txtQuestionsLeft = (TextView) view.findViewById(R.id.txtQuestionsLeft);
		btnAnswer[0] = (Button) view.findViewById(R.id.btnAnswer1);
		btnAnswer[0].setOnClickListener(this);
		btnAnswer[1] = (Button) view.findViewById(R.id.btnAnswer2);
		btnAnswer[1].setOnClickListener(this);
		btnAnswer[2] = (Button) view.findViewById(R.id.btnAnswer3);
		btnAnswer[2].setOnClickListener(this);

		// Relies on COMPLEXITY, which onCreate has already set because it runs before
		// onCreateView.
		createQuestion();

		return view;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();

		// Values given through initComplexity before onCreate take priority over the stored
		// preferences.
		if (TRIES_NUMBER == null || COMPLEXITY == null) {
			AlarmPreferences prefs = new AlarmPreferences(getActivity(),
					AlarmPreferences.getAlarmMode());
			this.initComplexity(prefs.getDisablersCount(),
					prefs.getDisablersComplexity());
		}
		strQuestions = getString(R.string.need_to_solve);
		strLeft = getString(R.string.excercises);

        ((AnalyticsApplication) activity.getApplication()).sendScreen(AlarmScreen.FRAGMENT_DISABLE_MODE_MATH);
	}

	@Override
	public void onDestroy() {
		// Frees the tone generator; no tone can be played after this.
		tg.release();
		super.onDestroy();
	}

	/**
	 * Also resets triesLeft. For example, initComplexity(3, MATH_HARD) requires three hard
	 * questions answered correctly in a row.
	 */
	public void initComplexity(int triesNb, int complexity) {
		this.TRIES_NUMBER = triesNb;
		this.COMPLEXITY = complexity;
		triesLeft = TRIES_NUMBER;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement InterfaceDisableAlarm. A failed cast is rethrown with a
		// message naming the activity.
		try {
			listener = (InterfaceDisableAlarm) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement InterfaceDisableAlarm");
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is true only on the single button that holds the correct answer. With triesLeft
		// 2, a correct tap drops it to 1 and shows a new question; a correct tap at 1 disables the
		// alarm.
		if ((Boolean) v.getTag()) {
			// Answer is true
			if (triesLeft > 1) {
				triesLeft--;
				createQuestion();
			} else {
				listener.onDisableAlarm();
			}
		} else {
			// Answer is false
			tg.startTone(ToneGenerator.TONE_CDMA_HIGH_PBX_S_X4, 2000);
			// Any mistake restarts the whole streak at the full count.
			triesLeft = TRIES_NUMBER;
			createQuestion();
		}

	}

	private void createQuestion() {
		// Unknown complexity values use easy questions.
		switch (COMPLEXITY) {
		case MATH_EASY:
			createEasyQuestion();
			break;

		case MATH_NORMAL:
			createMediumQuestion();
			break;

		case MATH_HARD:
			createHardQuestion();
			break;

		default:
			createEasyQuestion();
			break;
		}
	}

	private void createEasyQuestion() {
		int btnAns;
		int answer;
		// Shows the count before this question is answered.
		txtQuestionsLeft.setText(strQuestions + " " + String.valueOf(triesLeft)
				+ " " + strLeft);
		StringBuilder str = new StringBuilder();
		Random rnd = new Random();
		int number1 = rnd.nextInt(NUMBERS_MAX);
		int number2 = rnd.nextInt(NUMBERS_MAX);
		str.append(number1).append(' ');

		// Chooses + or − at random. Subtraction can give a negative answer, for example 12 - 40 =
		// -28.
		if (rnd.nextInt(2) == 0) {
			answer = number1 + number2;
			str.append("+ ").append(number2).append(" = ?");
		} else {
			answer = number1 - number2;
			str.append("- ").append(number2).append(" = ?");
		}

		txtQuestion.setText(str);
		// The correct answer goes on a random button, index 0 to 2.
		btnAns = rnd.nextInt(3);

		for (int i = 0; i < 3; i++) {
			if (btnAns == i) {
				btnAnswer[i].setText(String.valueOf(answer));
				btnAnswer[i].setTag(true);
			} else {
				// Wrong answers fall in answer-5..answer+4 (answer 30 gives 25..34) and are
				// redrawn until they differ from the answer. The two wrong buttons may still show
				// the same value.
				int wrongAnswer = rnd.nextInt(10) + answer - 5;
				while (wrongAnswer == answer)
					wrongAnswer = rnd.nextInt(10) + answer - 5;

				btnAnswer[i].setText(String.valueOf(wrongAnswer));
				btnAnswer[i].setTag(false);
			}
		}
	}

	private void createMediumQuestion() {
		int btnAns;
		int answer;
		txtQuestionsLeft.setText(strQuestions + " " + String.valueOf(triesLeft)
				+ " " + strLeft);
		StringBuilder str = new StringBuilder();
		Random rnd = new Random();
		// Two small factors plus or minus a number from 0 to 99, for example 4*7 + 55 = 83.
		int number1 = rnd.nextInt(MEDIUM_NUMBERS_MAX) + 3;
		int number2 = rnd.nextInt(MEDIUM_NUMBERS_MAX) + 3;
		int number3 = rnd.nextInt(NUMBERS_MAX);
		str.append(number1).append('*').append(number2).append(" ");

		if (rnd.nextInt(2) == 0) {
			answer = number1 * number2 + number3;
			str.append("+ ").append(number3).append(" = ?");
		} else {
			answer = number1 * number2 - number3;
			str.append("- ").append(number3).append(" = ?");
		}

		txtQuestion.setText(str);
		btnAns = rnd.nextInt(3);

		for (int i = 0; i < 3; i++) {
			if (btnAns == i) {
				btnAnswer[i].setText(String.valueOf(answer));
				btnAnswer[i].setTag(true);
			} else {
				int wrongAnswer = rnd.nextInt(10) + answer - 5;
				while (wrongAnswer == answer)
					wrongAnswer = rnd.nextInt(20) + answer - 5;

				btnAnswer[i].setText(String.valueOf(wrongAnswer));
				btnAnswer[i].setTag(false);
			}
		}
	}

	private void createHardQuestion() {
		int btnAns;
		int answer;
		txtQuestionsLeft.setText(strQuestions + " " + String.valueOf(triesLeft)
				+ " " + strLeft);
		StringBuilder str = new StringBuilder();
		Random rnd = new Random();
		// Each of the four factors is 3 to 12, so answers range from 9 - 144 = -135 up to 144 +
		// 144 = 288.
		int number1 = rnd.nextInt(HARD_NUMBERS_MAX) + 3;
		int number2 = rnd.nextInt(HARD_NUMBERS_MAX) + 3;
		int number3 = rnd.nextInt(HARD_NUMBERS_MAX) + 3;
		int number4 = rnd.nextInt(HARD_NUMBERS_MAX) + 3;
		str.append(number1).append('*').append(number2).append(" ");

		if (rnd.nextInt(2) == 0) {
			answer = number1 * number2 + number3 * number4;
			str.append("+ ").append(number3).append('*').append(number4)
					.append(" = ?");
		} else {
			answer = number1 * number2 - number3 * number4;
			str.append("- ").append(number3).append('*').append(number4)
					.append(" = ?");
		}

		txtQuestion.setText(str);
		btnAns = rnd.nextInt(3);

		for (int i = 0; i < 3; i++) {
			if (btnAns == i) {
				btnAnswer[i].setText(String.valueOf(answer));
				btnAnswer[i].setTag(true);
			} else {
				int wrongAnswer = rnd.nextInt(10) + answer - 5;
				while (wrongAnswer == answer)
					wrongAnswer = rnd.nextInt(20) + answer - 5;

				btnAnswer[i].setText(String.valueOf(wrongAnswer));
				btnAnswer[i].setTag(false);
			}
		}
	}
}
