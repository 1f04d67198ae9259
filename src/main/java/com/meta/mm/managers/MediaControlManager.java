/*
 * Tracks what music is playing and pushes it as a characteristic payload to the meta service
 * listener. It also drives playback through stream-volume changes and media-button broadcasts. The
 * nested Receiver takes player broadcasts (the standard music actions and the SPOTIFY_* actions)
 * and caches the last track, album and artist in a static persistent table, then pushes an update.
 * updateMediaInformation reads the same cache together with the live isMusicActive flag. The table
 * is created lazily by whichever path runs first, so the singleton and the receiver share one
 * instance.
 */
package com.meta.mm.managers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.impl.ApplicationControllerImpl;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.protocol.ServiceDescriptor;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;

import java.util.HashMap;
import java.util.List;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGI;
import static com.meta.mm.utils.LogUtils.LOGW;

/**
 * A singleton manager whose base fields (mId, mName, mContext, the listener) come from
 * BaseManager; the music characteristic's format is looked up by its literal UUID in
 * sendMediaInfoResultToService.
 */
public class MediaControlManager extends BaseManager
        implements ServiceDescriptor.CharacteristicsAttrKeys, ServiceDescriptor.ServiceUUIDList {

    private static final String TAG = LogUtils.makeLogTag(MediaControlManager.class);

    /**
     * Receiver stores this as the origin value for every action that is not one of the SPOTIFY_*
     * actions, including PLAYSTATE_CHANGED.
     */
    private static final String META_CHANGED = "com.android.music.metachanged";

    private static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

    /**
     * Receiver groups both SPOTIFY_* actions under this one value as their origin.
     */
    private static final String SPOTIFY_META_CHANGED =
            "com.spotify.music.metadatachanged";

    private static final String SPOTIFY_PLAYSTATE_CHANGED =
            "com.spotify.music.playbackstatechanged";

    /**
     * Storage key for the origin of the last broadcast; when a new broadcast has a different
     * origin, the table is reset before the new origin is stored.
     */
    private static final String DEFAULT_PLAYER_PARAMETER = "default_player";

    /**
     * These names serve both as intent extra keys and as storage keys, so an extra is stored under
     * the same name it arrived with.
     */
    private static final String ARTIST_PARAMETER = "artist";

    private static final String TRACK_PARAMETER = "track";

    /**
     * Only read from intents, where it defaults to true; it is never stored.
     */
    private static final String PLAYING_PARAMETER = "playing";

    private static final String ALBUM_PARAMETER = "album";

    /**
     * Created on the first getInstance call, using the context passed at that time.
     */
    private static MediaControlManager sInstance;

    /**
     * Shared by the singleton and Receiver; it is null until initializePersistentStorage runs.
     */
    private static AndroidPersistentHashTable sPersistentStorage;

    protected MediaControlManager(Context context) {
        super(context);
        mId = Long.valueOf(ManagersRegistry.ID_MEDIA_CONTROL);
        mDatasourceName = mContext.getString(R.string.mediacontrol_manager_datasource);
        mName = mContext.getString(R.string.mediacontrol_manager_name);
        // The manager is reported unsupported when MUSIC appears in
        // MetaConstants.unsupportedFeatures.
        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.MUSIC);
        mDescription = mContext.getString(R.string.mediacontrol_manager_desc);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static MediaControlManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaControlManager(context);
        }
        return sInstance;
    }

    @Override
    protected void onStart() {
        LOGD(TAG, "onStart: ");
        // On start the current state is pushed with ALWAYS_UPDATE, so the service gets a value
        // even before any player broadcast arrives.
        updateMediaInformation(UpdateFlag.ALWAYS_UPDATE);
    }

    @Override
    protected void onStop() {
        LOGI(TAG, "onStop: ");
    }

    /**
     * Combines the live isMusicActive flag with cached track fields; if nothing has been cached
     * yet, each field defaults to an empty string.
     */
    public void updateMediaInformation(UpdateFlag flag) {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        boolean isPlaying = am.isMusicActive();
        LOGD(TAG, "isPlaying: " + isPlaying);

        // Must come before the reads below, because sPersistentStorage may still be null when no
        // broadcast has been received yet.
        initializePersistentStorage(mContext);

        sendMediaInfoResultToService(isPlaying,
                sPersistentStorage.get(TRACK_PARAMETER,""),
                sPersistentStorage.get(ALBUM_PARAMETER,""),
                sPersistentStorage.get(ARTIST_PARAMETER,""),
                flag);
    }

    @Override
    public void updateAll(UpdateFlag flag) {
        updateMediaInformation(flag);
    }


    public void volumeUp() {
        LOGD(TAG, "Volume up");
        AudioManager am = null;
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // mute() silences the music stream, so a reading of zero is unmuted first and the raise
        // below can then be heard.
        if (volume == 0) {
            am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }

        // A flags value of 0 changes the volume without showing the system volume UI or playing a
        // sound.
        am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE,
                0
        );
    }

    public void volumeDown() {
        LOGD(TAG, "Volume down");
        AudioManager am = null;
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Lowers by one step and leaves mute state alone; a stream lowered to zero is unmuted by
        // the next volumeUp.
        am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                0
        );
    }

    /**
     * Mutes only STREAM_MUSIC; volumeUp undoes this when it reads a volume of zero.
     */
    public void mute() {
        LOGD(TAG, "Mute");
        ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE))
                .setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Sends a DOWN then an UP event so the receiving player sees one complete button press;
     * previous and togglePause follow the same pattern.
     */
    public void next() {
        sendMediaKeyEventToDefaultApp(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        sendMediaKeyEventToDefaultApp(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
    }

    public void previous() {
        sendMediaKeyEventToDefaultApp(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        sendMediaKeyEventToDefaultApp(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
    }


    public void togglePause() {
        sendMediaKeyEventToDefaultApp(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        sendMediaKeyEventToDefaultApp(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    /**
     * Both events of a press resolve the default music apps again, and each event is delivered
     * through this one path.
     */
    private void sendMediaKeyEventToDefaultApp(KeyEvent keyEvent) {
        List<ComponentName> defaultMusicApp = getDefaultMusicAppComponentNames();
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);

        i.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);

        // The same Intent is reused with setComponent changed on each pass, so every default app
        // gets its own explicit broadcast; with a null or empty list, one implicit broadcast goes
        // to any ACTION_MEDIA_BUTTON receiver.
        if (defaultMusicApp != null && defaultMusicApp.size() > 0) {
            for (ComponentName componentName : defaultMusicApp) {
                i.setComponent(componentName);
                mContext.sendBroadcast(i);
            }
        } else {
            mContext.sendBroadcast(i);
        }
    }

    /**
     * Lazily creates the persistent storage shared by the manager and its receiver.
     *
     * @param context The context used to create the storage.
     */
    private static void initializePersistentStorage(Context context) {
        // Keeps an existing table, so only the first caller's context creates it; TAG names the
        // table.
        sPersistentStorage = (sPersistentStorage != null) ? sPersistentStorage :
                new AndroidPersistentHashTable(context,TAG);
    }

    /**
     * May return null or an empty list; sendMediaKeyEventToDefaultApp handles both by falling back
     * to an implicit broadcast.
     */
    private List<ComponentName> getDefaultMusicAppComponentNames() {
        return ApplicationControllerImpl
                .getInstance(mContext.getApplicationContext())
                .getDefaultComponentNameForType("MUSIC");
    }

    private void sendMediaInfoResultToService(boolean isPlaying, String title, String album, String artist, UpdateFlag flag) {
        LOGD(TAG, "sendMediaInfoResultToService...");
        // With UPDATE_NEVER nothing is built or sent.
        if (flag == UpdateFlag.UPDATE_NEVER) {
            LOGW(TAG, "Update never flag is set.");
            return;
        }

        HashMap<String, Object> musicInfoDataArray = new HashMap<>();

        // The first four format entries are used as keys for, in order, playing state, title,
        // album and artist.
        String[] musicCharacteristicFormat =
                ServiceDescriptor.ServiceDescriptorDictionary.get("EDFF1EF8-3AF0-4961-B4D3-0D08E887EB17").mFormat;
        // When not playing, all four values are null. Example: playing with title "", album "X",
        // artist "Y" gives {1, null, "X", "Y"}, because empty strings become null.
        musicInfoDataArray.put(musicCharacteristicFormat[0], isPlaying ? 1 : null);
        musicInfoDataArray.put(musicCharacteristicFormat[1], isPlaying ? (TextUtils.isEmpty(title)
                ? null : title) : null);
        musicInfoDataArray.put(musicCharacteristicFormat[2], isPlaying ? (TextUtils.isEmpty(album)
                ? null : album) : null);
        musicInfoDataArray.put(musicCharacteristicFormat[3], isPlaying ? (TextUtils.isEmpty(artist)
                ? null : artist) : null);

        LOGD(TAG, "sent isPlaying: " + musicInfoDataArray.get(musicCharacteristicFormat[0]));
        LOGD(TAG, "sent title: " + musicInfoDataArray.get(musicCharacteristicFormat[1]));
        LOGD(TAG, "sent album: " + musicInfoDataArray.get(musicCharacteristicFormat[2]));
        LOGD(TAG, "sent artist: " + musicInfoDataArray.get(musicCharacteristicFormat[3]));

        // The envelope names its type, the characteristic UUID and the payload; its update flag
        // key is set to true for every flag that gets this far.
        HashMap<String, Object> sendingData = new HashMap<>();
        sendingData.put("metaservice_charact_data_type_key", "metaservice_charact_data_type_charact_data");
        sendingData.put("metaservice_charact_data_uuid_key", "EDFF1EF8-3AF0-4961-B4D3-0D08E887EB17");
        sendingData.put("metaservice_charact_data_key", musicInfoDataArray);
        sendingData.put("metaservice_charact_data_update_flag_key", true);

        // The listener comes from BaseManager; if none is set, the payload is dropped after the
        // error log.
        if (mOnDataAvailableForMetaServiceListener != null) {
            mOnDataAvailableForMetaServiceListener.sendDataToMetaService(sendingData);
        } else {
            LOGE(TAG, "OnDataAvailableForMetaServiceListener is not initialized!");
        }
    }

    /**
     * Static so the system can create it without a manager instance; it reaches the manager
     * through getInstance(context).
     */
    public static final class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            LOGI(TAG, "onReceive: " + action);

            // A broadcast without the playing extra counts as playing.
            boolean isPlaying = intent.getBooleanExtra(PLAYING_PARAMETER,true);
            String artist = intent.getStringExtra(ARTIST_PARAMETER);
            String track = intent.getStringExtra(TRACK_PARAMETER);
            String album = intent.getStringExtra(ALBUM_PARAMETER);
            LOGD(TAG, PLAYING_PARAMETER+": " + isPlaying + ", " + track + ", " + artist
                    + ", " + album);

            // The receiver can run before the manager ever has, so it must create the shared table
            // itself.
            initializePersistentStorage(context);

            // Example: PLAYSTATE_CHANGED maps to META_CHANGED, and SPOTIFY_PLAYSTATE_CHANGED maps
            // to SPOTIFY_META_CHANGED.
            String broadcastOrigin = ((SPOTIFY_META_CHANGED.equals(action)
                    || SPOTIFY_PLAYSTATE_CHANGED.equals(action))
                    ? SPOTIFY_META_CHANGED : META_CHANGED);

            String previousBroadcastOrigin = sPersistentStorage.get(DEFAULT_PLAYER_PARAMETER, "");
            // Compared case-insensitively; the first broadcast finds an empty stored origin and
            // therefore always resets.
            if (!broadcastOrigin.equalsIgnoreCase(previousBroadcastOrigin)) {
                sPersistentStorage.reset();
            }
            // Written after the reset so the origin itself survives it.
            sPersistentStorage.put(DEFAULT_PLAYER_PARAMETER, broadcastOrigin);

            if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(track) &&
                    TextUtils.isEmpty(album)) {
                // Broadcast does not have track information, do nothing.
            } else {
                // All three are written together, including any that are null in this intent, once
                // at least one of them is non-empty.
                sPersistentStorage.put(ARTIST_PARAMETER, artist);
                sPersistentStorage.put(TRACK_PARAMETER, track);
                sPersistentStorage.put(ALBUM_PARAMETER,album);
            }

            // Other actions only update the table; these four also push the cached values with
            // ALWAYS_UPDATE.
            if (PLAYSTATE_CHANGED.equals(action) || META_CHANGED.equals(action) ||
                    SPOTIFY_META_CHANGED.equals(action) || SPOTIFY_PLAYSTATE_CHANGED.equals(action)) {
                // A broadcast may miss some information such as title or artist; the
                // persistent storage keeps the last known values to fill in the gaps.
                getInstance(context).sendMediaInfoResultToService(isPlaying,
                        sPersistentStorage.get(TRACK_PARAMETER, ""),
                        sPersistentStorage.get(ALBUM_PARAMETER,""),
                        sPersistentStorage.get(ARTIST_PARAMETER, ""),
                        UpdateFlag.ALWAYS_UPDATE);
            }
        }
    }
}
