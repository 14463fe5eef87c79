package za.co.lannelor.services;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.widget.ImageButton;

import timber.log.Timber;

/**
 * Reads text aloud with Android's TextToSpeech. The engine starts on the first speak and is shut
 * down by stop. The speak button is shown selected while the text is read; pressing it again while
 * speaking stops.
 */
public class SpeechService implements TextToSpeech.OnInitListener {

    public static final String UTTERANCE_ID = "lannelor_speech";

    public final Context context;
    public TextToSpeech textToSpeech;
    public boolean ready = false;
    public boolean speaking = false;
    public String pendingText;
    public ImageButton speakButton;

    public SpeechService(Context context) {
        this.context = context;
    }

    public void speak(String text, ImageButton button) {
        if (speaking) {
            stop();
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }

        pendingText = text;
        speakButton = button;

        // The text is spoken once the engine reports it is ready.
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, this);
        } else if (ready) {
            speakPendingText();
        }
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS || textToSpeech == null) {
            Timber.w("Text to speech could not start (status %s).", status);
            if (textToSpeech != null) {
                textToSpeech.shutdown();
                textToSpeech = null;
            }
            return;
        }
        ready = true;
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finished();
            }

            @Override
            public void onError(String utteranceId) {
                finished();
            }
        });
        speakPendingText();
    }

    public final void speakPendingText() {
        if (pendingText == null) {
            return;
        }
        textToSpeech.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
        pendingText = null;
        speaking = true;
        if (speakButton != null) {
            speakButton.setSelected(true);
        }
    }

    /**
     * Progress callbacks arrive on the engine's thread, so the button is reset on its own thread.
     */
    public final void finished() {
        speaking = false;
        final ImageButton button = speakButton;
        if (button != null) {
            button.post(() -> button.setSelected(false));
        }
    }

    /**
     * Stops speaking and shuts the engine down. Safe to call when nothing was spoken.
     */
    public void stop() {
        pendingText = null;
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        ready = false;
        speaking = false;
        if (speakButton != null) {
            speakButton.setSelected(false);
            speakButton = null;
        }
    }
}
