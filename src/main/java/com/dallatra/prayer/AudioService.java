package com.dallatra.prayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;

/**
 * Foreground service for the adhan and for Quran playback (streaming / offline).
 * A {@link MediaSession} provides the media controls (previous / next /
 * play-pause / stop).
 */
public class AudioService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
     */
    public static AudioService inst;
    /**
     * Run when Quran playback ends on its own. It is not run after an adhan.
     */
    public static Runnable onComplete;

    public MediaPlayer mp;
    public String title = "";
    public int sid;
    public boolean cont;
    public boolean isAdhan;
    /**
     * Called through fire(). It may run on whichever thread changed the playback.
     */
    public Runnable onChange;   // UI hook, called on every playback change
    /**
     * Reset to 1 for Quran and URL playback.
     */
    float vol = 1f;           // prayer-specific adhan volume 0..1, set per adhan
    // Guards against a race: when the user stops or skips, the player's completion
    // listener may still fire later and would otherwise tear down the NEW audio or
    // wrongly advance to the next surah. Each new play gets a fresh token.
    private volatile int gen;

    public static void start(Context c, Intent i) {
        i.setClass(c, AudioService.class);
        c.startForegroundService(i);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away ends only the adhan, and only if the preference allows. Quran
        // playback continues.
        if (isAdhan && Prefs.b(this, "stopOnSwipe", true)) { stopAll(); }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate(); inst = this;
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        Notifs.channels(this);
    }

    @Override
    public void onDestroy() {
        try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
        if (session != null) { session.release(); session = null; }
        stopNetWatch(); release(); inst = null; super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    // ---- notification / media session ----

    private PendingIntent act(String action, int reqId) {
        Intent i = new Intent(this, AudioService.class).setAction(action);
        // Each action has its own request code, so the PendingIntents do not overwrite one
        // another. STOP uses 1 in every layout.
        return PendingIntent.getService(this, reqId, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private MediaSession session;

    private Notification build(String stateLabel) {
        if (Prefs.ar(this)) {
            // Only these four labels are translated. Any other label, including "", is shown as
            // given.
            if ("Playing".equals(stateLabel)) stateLabel = "قيد التشغيل";
            else if ("Streaming".equals(stateLabel)) stateLabel = "بث عبر الإنترنت";
            else if ("Azkar".equals(stateLabel)) stateLabel = "الأذكار";
            else if ("Adhan".equals(stateLabel)) stateLabel = "الأذان";
        }
        // Adhan uses the user's chosen adhan channel; Quran playback uses the "play" one.
        String ch = isAdhan ? Notifs.adhanCh(this, "adhan_silent") : "play";
        Notification.Builder b = new Notification.Builder(this, ch)
                .setContentTitle(title)
                .setContentText(stateLabel)
                .setContentIntent(Notifs.open(this))
                .setOngoing(true);
        // The media session exists only for surah playback. It is created once and reused for
        // every rebuild, and released in onDestroy.
        if (!isAdhan && sid > 0) {
            if (session == null) {
                session = new MediaSession(this, "quran");
                session.setCallback(new MediaSession.Callback() {
                    @Override public void onPlay() { toggle(true); }
                    @Override public void onPause() { toggle(false); }
                    @Override public void onSkipToNext() { skip(1); }
                    @Override public void onSkipToPrevious() { skip(-1); }
                    @Override public void onStop() { stopAll(); }
                });
                session.setActive(true);
            }
            boolean playing;
            try { playing = mp != null && mp.isPlaying(); } catch (Exception e) { playing = false; }
            session.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, QuranAudio.recName(this, false))
                    .build());
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                    .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1f)
                    .build());
            b.setSmallIcon(R.drawable.ic_quran)
                    .setColor(0xFF2BB673)
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(this, android.R.drawable.ic_media_previous),
                            Lang.t(this, "Previous", "السابق"), act("PREV", 2)).build())
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(this, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
                            Lang.t(this, playing ? "Pause" : "Play", playing ? "إيقاف مؤقت" : "تشغيل"), act("TOGGLE", 3)).build())
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(this, android.R.drawable.ic_media_next),
                            Lang.t(this, "Next", "التالي"), act("NEXT", 4)).build())
                    .addAction(new Notification.Action.Builder(null,
                            Lang.t(this, "Stop", "إيقاف"), act("STOP", 1)).build())
                    .setStyle(new Notification.MediaStyle()
                            .setMediaSession(session.getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2));
        } else {
            String stopTxt = isAdhan ? Lang.t(this, "Stop adhan", "إيقاف الأذان")
                                     : Lang.t(this, "Stop", "إيقاف");
            b.addAction(new Notification.Action.Builder(null, stopTxt, act("STOP", 1)).build());
            if (isAdhan) {
                // adhan notification styling per the user's prefs
                b.setDeleteIntent(act("STOP", 1));
                Notifs.look(this, b, true);
                String time = android.text.format.DateFormat.getTimeFormat(this).format(new java.util.Date());
                String name = City.current(this).label(Prefs.ar(this));
                String when = time + "  •  " + name;
                if (Notifs.bigPic(this) != null)
                    b.setStyle(new Notification.BigPictureStyle().bigPicture(Notifs.bigPic(this)).bigLargeIcon((android.graphics.Bitmap) null).setSummaryText(when));
                b.setContentText(when);
                b.setSubText(Lang.t(this, "Adhan", "الأذان"));
            } else {
                b.setSmallIcon(android.R.drawable.ic_media_play);
                Notifs.look(this, b, false);
                b.setSmallIcon(android.R.drawable.ic_media_play);
            }
        }
        // The alarm category marks the adhan as an alarm for the system's notification handling.
        if (isAdhan) b.setCategory("alarm");
        // A full-screen intent is attached only when the "fsi" preference is on.
        if (isAdhan && Prefs.b(this, "fsi", false)) b.setFullScreenIntent(Notifs.open(this), true);
        return b.build();
    }

    private void fg(String s) {
        Notification n = build(s);
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(77, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(77, n);
    }

    /** Re-post the notification with the current play state (used to swap the pause icon). */
    void refreshNote() {
        try {
            // A fully downloaded surah is labelled "Playing" and anything else "Streaming". Any
            // failure just leaves the old notification in place.
            String st = QuranAudio.done(this, QuranAudio.rec(this), sid).exists() ? "Playing" : "Streaming";
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(77, build(st));
        } catch (Exception ignored) {}
    }

    // ---- transport ----

    void toggle(boolean play) {
        try { if (mp != null) { if (play) mp.start(); else mp.pause(); } } catch (Exception ignored) {}
        refreshNote(); fire();
    }

    void skip(int dir) {
        // Quran only (no current surah when azkar is spoken, nothing to skip)
        int n = sid <= 0 ? 0 : sid + dir;
        if (n >= 1 && n <= 114) playRec(n, 1);
    }

    // ---- azkar narration (SPEAK) ----
    //
    // The language is pinned to Arabic, and the service is ended on the
    // utterance's onDone, on onError, and whenever the engine fails to start
    // or speak.

    private TextToSpeech tts;
    void speak(String title, String text) {
        this.title = title == null ? "" : title;
        isAdhan = false; sid = 0;
        fg("Azkar");
        final String spoken = text == null ? "" : text;
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        try {
            tts = new TextToSpeech(getApplicationContext(), st -> {
                try {
                    if (st == TextToSpeech.SUCCESS
                            && tts.setLanguage(new java.util.Locale("ar")) >= 0) {
                        tts.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override public void onStart(String id) {}
                            @Override public void onDone(String id) { endSpeak(); }
                            @Override public void onError(String id) { endSpeak(); }
                        });
                        // QUEUE_FLUSH drops anything already queued. Any result other than SUCCESS
                        // ends the service below.
                        if (tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, "zikr")
                                == TextToSpeech.SUCCESS) return;
                    }
                } catch (Exception ignored) {}
                endSpeak(); // engine missing / Arabic pack absent / spawn failed
            });
        } catch (Exception e) { endSpeak(); }
    }

    /**
     * Say "Now it's time for <prayer> adhan" in Arabic, and call {@code next}
     * when it finishes, so the adhan file plays AFTER the announcement.
     * {@code next} runs at most once, within 8 seconds, whatever happens in
     * between (missing engine, crash, never-called onDone), unless playback
     * was stopped or replaced meanwhile.
     */
    void announceThenPlay(int prayer, final Runnable next) {
        // Snapshot of the generation at announce time. If stopAll() or a new play bumps gen before
        // the announcement ends, the adhan in next is skipped.
        final int g = gen;
        // go can be reached up to three times: onDone/onError, a failed engine start, and the
        // 8-second timer. This flag lets only the first one act. It is an array because the lambda
        // needs a mutable cell.
        final boolean[] fired = {false};
        // Posting to the main looper runs every call of go on one thread, so the fired check and
        // set cannot race between the engine's callback thread and the timer.
        final Runnable go = () -> ui.post(() -> {
            if (fired[0]) return;
            fired[0] = true;
            // Stop the utterance explicitly before the adhan starts.
            try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
            tts = null;
            if (g == gen) next.run();
        });
        String msg = "الآن موعد أذان " + Scheduler.AR[prayer];
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
        try {
            tts = new TextToSpeech(getApplicationContext(), st -> {
                try {
                    if (st == TextToSpeech.SUCCESS && tts.setLanguage(new java.util.Locale("ar")) >= 0) {
                        // announce on the ALARM stream so the SILENT mode can still hear it
                        tts.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override public void onStart(String id) {}
                            @Override public void onDone(String id) { go.run(); }
                            @Override public void onError(String id) { go.run(); }
                        });
                        if (tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "ann") == TextToSpeech.SUCCESS) return;
                    }
                } catch (Exception ignored) {}
                go.run();
            });
        } catch (Exception e) { go.run(); }
        // Runs go even if the engine never reports back. If the announcement already finished,
        // fired makes this a no-op.
        ui.postDelayed(go, 8000); // safety net - the adhan must never be lost
    }

    private final Handler ui = new Handler(android.os.Looper.getMainLooper());

    void endSpeak() {
        // TTS callbacks arrive off the main thread, so teardown is posted to the main looper,
        // where the rest of the service state is changed.
        ui.post(() -> {
            try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {}
            tts = null;
            stopForeground(true);
            stopSelf();
        });
    }

    // ---- stop ----

    void stopAll() {
        // Invalidates pending callbacks before tearing down, so a late completion cannot start the
        // next surah.
        gen++;
        stopNetWatch();
        release();
        stopForeground(true); stopSelf(); fire();
    }

    void release() {
        // release() also ends call polling, closes the streaming source and gives up audio focus,
        // so every new play starts from none of these.
        ui.removeCallbacks(callPoll);
        if (src != null) { src.close(); src = null; }
        if (am != null) {
            try { if (focusReq != null) am.abandonAudioFocusRequest(focusReq); } catch (Exception ignored) {}
            focusReq = null;
        }
        // Nulling mp also ends callTick and makes currentVerse and seekVerse return early.
        if (mp != null) { try { mp.stop(); } catch (Exception ignored) {} mp.release(); mp = null; }
    }

    // ---- commands ----

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent == null) return START_NOT_STICKY;
        // startForegroundService requires startForeground to be called, so a notification is
        // posted briefly even when the service stops right away.
        if (TestExpiry.expired(this)) { try { fg(""); } catch (Exception ignored) {} stopForeground(true); stopSelf(); return START_NOT_STICKY; }
        String a = intent.getAction();
        if ("STOP".equals(a)) { stopAll(); return START_NOT_STICKY; }
        if ("SPEAK".equals(a)) { speak(intent.getStringExtra("title"), intent.getStringExtra("text")); return START_NOT_STICKY; }
        if ("TOGGLE".equals(a)) {
            boolean playing; try { playing = mp != null && mp.isPlaying(); } catch (Exception e) { playing = false; }
            toggle(!playing);
            return START_NOT_STICKY;
        }
        if ("NEXT".equals(a)) { skip(1); return START_NOT_STICKY; }
        if ("PREV".equals(a)) { skip(-1); return START_NOT_STICKY; }
        if ("PLAY_URL".equals(a)) {
            // sid 0 keeps skip, the media session and currentVerse off for URL streams.
            this.title = intent.getStringExtra("title"); isAdhan = false; sid = 0;
            this.vol = 1f;
            fg("Streaming");
            play(intent.getStringExtra("url"), null, null);
            return START_NOT_STICKY;
        }
        if ("PLAY_REC".equals(a)) {
            isAdhan = false; vol = 1f;
            cont = intent.getBooleanExtra("cont", false);
            playRec(intent.getIntExtra("sid", 1), intent.getIntExtra("verse", 1));
            return START_NOT_STICKY;
        }
        if ("SEEK_VERSE".equals(a)) { seekVerse(intent.getIntExtra("verse", 1)); return START_NOT_STICKY; }
        if ("ADHAN".equals(a)) {
            this.title = intent.getStringExtra("title"); isAdhan = true;
            fg("Adhan");
            // -1 means no prayer index was passed, so the global muezzin plays at full volume.
            int pi = intent.getIntExtra("prayer", -1);
            String mz = Prefs.s(this, "muezzin", "makkah");
            if (pi >= 0) {
                mz = Prefs.s(this, "muezzin" + pi, mz);
                // The stored volume is a percentage, for example 60 becomes 0.6. A per-prayer
                // muezzin falls back to the global choice.
                vol = Prefs.i(this, "vol" + pi, 100) / 100f;
            } else vol = 1f;
            Muezzin m = Muezzin.byId(mz);
            String fb = intent.getStringExtra("fallback");
            // With a prayer index the adhan follows a spoken announcement of the prayer, but not
            // during a call, where play's call rules decide.
            if (pi >= 0 && !inCall()) announceThenPlay(pi, () -> play(null, m, fb));
            else play(null, m, fb);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    // ---- player ----

    private AudioManager am;
    private AudioFocusRequest focusReq;

    void toast(String en, String ar) {
        ui.post(() -> android.widget.Toast.makeText(AudioService.this, Lang.t(AudioService.this, en, ar), android.widget.Toast.LENGTH_LONG).show());
    }

    // current streaming source (held so it can be closed when stopping)
    private QuranAudio.Src src;
    public int rid;
    // verse to resume from when the connection drops
    private int resumeVerse = 1;
    public QuranAudio.Meta meta;
    private ConnectivityManager.NetworkCallback netCb;

    /**
     * Quran playback: loads the surah's metadata in the background, then plays
     * either the fully downloaded file or a streaming source, starting at {@code verse}.
     */
    void playRec(int surah, int verse) {
        // The old player and any network watch go first, so a stale resume cannot restart a
        // different surah.
        stopNetWatch(); release();
        sid = surah;
        title = surahName(surah);
        isAdhan = false;
        rid = QuranAudio.rec(this);
        meta = null;
        resumeVerse = verse;
        // Bumping gen invalidates every callback still pending for earlier audio: prepared,
        // completion and error listeners, the metadata thread, the network watch and a pending
        // announcement.
        final int g = ++gen;
        fg("Streaming"); fire();
        new Thread(() -> {
            // Runs on the worker thread along with the metadata fetch, away from the main thread.
            QuranAudio.purge(this);
            QuranAudio.Meta m;
            try { m = QuranAudio.meta(this, rid, surah); }
            catch (Exception e) {
                if (g == gen) {
                    toast("This recitation needs an internet connection the first time.",
                          "هذه التلاوة تحتاج اتصالا بالإنترنت في المرة الأولى.");
                    // stopAll touches the player and the foreground state, so it runs on the main
                    // thread.
                    ui.post(this::stopAll);
                }
                return;
            }
            // The real size is only needed to stream a partial file. A finished download skips the
            // network.
            if (!QuranAudio.done(this, rid, surah).exists()) {
                try { m.size = QuranAudio.realSize(this, rid, surah, m.url); }
                catch (Exception e) {
                    if (g == gen) {
                        toast("This recitation needs an internet connection the first time.",
                              "هذه التلاوة تحتاج اتصالا بالإنترنت في المرة الأولى.");
                        ui.post(this::stopAll);
                    }
                    return;
                }
            }
            final QuranAudio.Meta fm = m;
            ui.post(() -> {
                // The user skipped or stopped while metadata was loading, so this result belongs
                // to an older request and is dropped.
                if (g != gen) return;
                meta = fm;
                startPlayer(fm, surah, verse, g);
            });
        }).start();
    }

    private float baseVol = 1f;
    private final Runnable callPoll = new Runnable() { public void run() { callTick(); } };

    private void startPlayer(QuranAudio.Meta m, final int surah, int verse, final int g) {
        // Quran always plays at full level, so call lowering is 20% of 1.
        baseVol = 1f;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            try {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(aa)
                        .setOnAudioFocusChangeListener(f -> {})
                        .build();
                am.requestAudioFocus(focusReq);
            } catch (Exception ignored) {}

            File full = QuranAudio.done(this, rid, surah);
            if (full.exists()) {                      // fully downloaded -> a plain local file
                mp.setDataSource(full.getAbsolutePath());
                src = null;
            } else {                                  // partial -> hand MediaPlayer our random-access source
                src = new QuranAudio.Src(QuranAudio.part(this, rid, surah), full, m.url, m.size);
                mp.setDataSource(src);
            }

            // Seek only for verses 2 and up that exist in the timing table, which is indexed by
            // verse number. For example, with from.length 8, verses 2..7 seek and anything else
            // starts at 0.
            final long seekMs = (verse > 1 && verse < m.from.length) ? m.from[verse] : 0;
            mp.setOnPreparedListener(player -> {
                if (g != gen) return;
                if (seekMs > 0) {
                    player.seekTo((int) seekMs);   // resume mid-surah at the active verse
                }
                player.start();
                fire();
                refreshNote();
                // watch for phone calls every second
                ui.removeCallbacks(callPoll);
                    // Call polling also runs for Quran playback, which callTick lowers but never
                    // stops.
                    ui.postDelayed(callPoll, 1000);
            });
            mp.setOnCompletionListener(player -> {
                if (g != gen) return;
                // With cont set, playback moves straight to the next surah, up to 114. After the
                // last surah, or without cont, the service shuts down and onComplete runs.
                if (cont && sid < 114) playRec(sid + 1, 1);
                else { release(); stopForeground(true); stopSelf(); fire();
                       if (AudioService.onComplete != null) AudioService.onComplete.run(); }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and advance to the next surah.
            mp.setOnErrorListener((player, what, extra) -> { if (g == gen) lostConnection(); return true; });
            mp.prepareAsync();
        } catch (Exception e) { lostConnection(); }
    }

    // ---- playback drops & returns at the same verse ----

    /**
     * The internet dropped mid-surah. Release the player, remember the verse we
     * were on and watch for the network to come back.
     */
    private void lostConnection() {
        try {
            if (mp != null && meta != null)
                resumeVerse = Math.max(1, QuranAudio.verseAt(meta, mp.getCurrentPosition()));
        } catch (Exception ignored) {}
        // A new generation makes the released player's listeners inert. The network callback only
        // resumes if nothing else has played or stopped since, which would change gen.
        final int surah = sid, g = ++gen;
        if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
        if (src != null) { src.close(); src = null; }
        toast("Connection lost. The recitation will continue from the same verse when the internet returns.",
              "انقطع الاتصال. ستكمل التلاوة من نفس الآية عند عودة الإنترنت.");
        fire();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // The default network still up at the failure is reported at once on registration.
            // It counts as returned only after it was lost, so a file that fails while online
            // does not retry in a loop.
            final android.net.Network[] was = { cm.getActiveNetwork() };
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onLost(android.net.Network network) { was[0] = null; }
                @Override public void onAvailable(android.net.Network network) {
                    if (java.util.Objects.equals(network, was[0])) return;
                    ui.post(() -> {
                        // Resume only if the same surah is still current and no other action has
                        // taken over since the drop.
                        if (g == gen && AudioService.this.sid == surah) {
                            stopNetWatch();
                            playRec(surah, AudioService.this.resumeVerse);
                        }
                    });
                }
            };
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Exception ignored) {}
    }

    private void stopNetWatch() {
        if (netCb != null) {
            try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb); } catch (Exception ignored) {}
            netCb = null;
        }
    }

    /** Seek the player to a specific verse (tap a verse to play from there). */
    void seekVerse(int verse) {
        // Ignores taps before metadata or a player exist and verse numbers outside the timing
        // table, using the same bounds as the resume seek.
        if (meta == null || mp == null || verse < 1 || verse >= meta.from.length) return;
        try {
            mp.seekTo((int) meta.from[verse]);
            if (!mp.isPlaying()) mp.start();
            fire();
        } catch (Exception ignored) {}
    }

    /** Which verse is being recited right now (0 if the player isn't on this surah). */
    public int currentVerse(int surah) {
        try {
            // Returns 0 during the adhan, for another surah, or before metadata and a player
            // exist.
            if (isAdhan || sid != surah || meta == null || mp == null) return 0;
            return QuranAudio.verseAt(meta, mp.getCurrentPosition());
        } catch (Exception e) { return 0; }
    }

    String surahName(int id) {
        try (java.io.InputStream is = getAssets().open("suwar.json")) {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n; while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            org.json.JSONArray a = new org.json.JSONArray(bo.toString("UTF-8"));
            // Surah ids are 1-based in the asset array. An out-of-range id falls back to the plain
            // "Surah N" label.
            org.json.JSONObject s = a.getJSONObject(id - 1);
            // The Arabic UI shows only the Arabic name. Otherwise the English name is followed by
            // the Arabic.
            return Lang.digits(this, id + ". ") + (Prefs.ar(this) ? s.getString("ar") : s.getString("en").trim() + "  " + s.getString("ar"));
        }
        catch (Exception e) { return Lang.t(this, "Surah ", "سورة ") + id; }
    }

    void fire() { if (onChange != null) onChange.run(); }

    // ---- phone-call detection: the adhan is lowered or stopped during a call ----

    boolean inCall() {
        try { int m = am.getMode();
            // Ringing and VoIP or call-screening modes count as a call, not just an active phone
            // call.
            return m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_RINGTONE
                    || m == AudioManager.MODE_IN_COMMUNICATION || m == AudioManager.MODE_CALL_SCREENING;
        } catch (Exception e) { return false; }
    }

    /** every second while the adhan/quran plays - enforce the phone-call rules live */
    void callTick() {
        if (mp == null) return;
        String m = Prefs.s(this, "callMode", "lower");
        boolean call = inCall();
        // "stop" mode only cuts the adhan. Quran playback is lowered instead.
        if (call && "stop".equals(m) && isAdhan) { stopAll(); return; }   // cut it a second into the call
        try {
            // On a call, the adhan in "lower" mode and any Quran playback drop to 20% of baseVol,
            // for example 0.8 becomes 0.16. The full level comes back on the first tick after the
            // call ends.
            float v = (call && ("lower".equals(m) || !isAdhan)) ? baseVol * 0.2f : baseVol;
            mp.setVolume(v, v);                                // drop to 20% while on a call
        } catch (Exception ignored) {}
        // The tick reschedules itself. release() removes it, and a null player ends the chain at
        // the top.
        ui.postDelayed(callPoll, 1000);
    }

    void play(String urlOrNull, Muezzin mz, String fbUrl) {
        // baseVol keeps the prayer's own level before any call lowering below, so callTick can
        // restore it once the call ends.
        release(); ui.removeCallbacks(callPoll); baseVol = vol;
        // The call check applies only to an adhan played from a muezzin file, not to a URL.
        if (isAdhan && urlOrNull == null && inCall()) {
            String m = Prefs.s(this, "callMode", "lower");
            if ("stop".equals(m)) {         // skip this adhan during a call
                // The notification is already in the foreground from the ADHAN command, so the
                // service must still leave the foreground and stop even though nothing plays.
                ui.post(() -> { stopForeground(true); stopSelf(); fire(); }); return;
            }
            if ("lower".equals(m)) vol = baseVol * 0.2f;   // plays quieter so it can't blast over a call
        }
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    // adhan = alarm (so it also sounds in SILENT mode), rest = media
                    .setUsage(isAdhan ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);   // keeps the CPU alive when the screen is off
            mp.setVolume(vol, vol);   // prayer-specific level

            // Other audio collides with the adhan per the user's other-audio setting.
            // "over" skips focus entirely so the adhan plays alongside music.
            try {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(isAdhan ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                String other = Prefs.s(this, "otherMode", "pause");
                // "over" requests no focus, so other audio keeps playing. "lower" asks others to
                // duck, and any other setting takes transient focus. Quran takes permanent focus.
                if (!(isAdhan && "over".equals(other))) {
                    int gain = isAdhan
                            ? ("lower".equals(other) ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                                                     : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            : AudioManager.AUDIOFOCUS_GAIN;
                    focusReq = new AudioFocusRequest.Builder(gain).setAudioAttributes(aa)
                            .setOnAudioFocusChangeListener(f -> {}).build();
                    am.requestAudioFocus(focusReq);
                }
            } catch (Exception ignored) {}

            if (urlOrNull != null) mp.setDataSource(urlOrNull);
            else {
                // fall back to the bundled muezzin when the chosen one isn't available
                Muezzin use = Muezzin.available(this, mz) ? mz : Muezzin.byId("cc0");
                File f = Muezzin.file(this, use);
                if (f.exists()) mp.setDataSource(f.getAbsolutePath());
                else try (android.content.res.AssetFileDescriptor afd = getAssets().openFd(Muezzin.assetName(this, use))) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
            }
            mp.setOnPreparedListener(p -> {
                p.start(); fire();
                if (!isAdhan && sid > 0) refreshNote();   // show the pause icon
                if (isAdhan) { ui.removeCallbacks(callPoll); ui.postDelayed(callPoll, 1000); }   // watch for calls
            });
            mp.setOnCompletionListener(p -> { release(); stopForeground(true); stopSelf(); fire();
                    // Quran finished -> let the UI offer the next surah.
                    if (AudioService.onComplete != null && !isAdhan) AudioService.onComplete.run(); });
            // A failed adhan falls back to the alarm tone; other playback shows a toast.
            mp.setOnErrorListener((p, what, extra) -> {
                if (isAdhan) {
                    // A failed adhan still sounds the default alarm tone, so the prayer time is
                    // not missed silently.
                    try { Ringtone r = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                        if (r != null) r.play(); } catch (Exception ignored) {}
                } else {
                    // Quran streams/downloads remotely, so a dead internet means it
                    // could never start - say so instead of failing silently.
                    ui.post(() ->
                        android.widget.Toast.makeText(this,
                            Lang.t(this, "Playback failed. Check your internet connection.",
                                         "تعذر التشغيل. تحقق من الإنترنت أو حمل التلاوة."),
                            android.widget.Toast.LENGTH_LONG).show());
                }
                release(); stopForeground(true); stopSelf(); fire(); return true; });
            mp.prepareAsync();
        } catch (Exception e) {
            // fall back to the notification tone, then stop
            try { Ringtone r = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (r != null) r.play(); } catch (Exception ignored) {}
            ui.postDelayed(() -> { stopForeground(true); stopSelf(); }, 4000);
        }
    }
}
