/*
 * Plays one-shot tone effects and looping background music through the Nokia Sound API, and
 * triggers vibration. Each of these is gated by a GameCanvas on/off flag. Effects and music are
 * held in two separate Sound fields. Each public effect method stops and releases both before
 * starting its tune, so a new effect cuts off whatever was sounding. startBgm starts the music,
 * and stopSounds tears it down and clears the field so the next start builds a new Sound; both
 * gains are scaled from GameCanvas volume settings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {

   private Sound effectSound = null;
   private Sound musicSound = null;
   private GameContext context;
   /**
    * Holds the priority of the effect last started. It is volatile so that a value written on one
    * thread is seen on another.
    */
   private volatile int lastPriority = 0;
   /**
    * Byte tunes passed unchanged to Sound with format type 1; introData and hitData are played
    * once, bgmData is looped.
    */
   private static final byte[] introData = new byte[]{(byte)2, (byte)74, (byte)58, (byte)-128, (byte)64, (byte)1, (byte)82, (byte)72, (byte)45, (byte)2, (byte)113, (byte)73, (byte)24, (byte)32, (byte)-44, (byte)18, (byte)114, (byte)0, (byte)0};
   private static final byte[] hitData = new byte[]{(byte)2, (byte)74, (byte)58, (byte)-128, (byte)64, (byte)0, (byte)-46, (byte)-56, (byte)49, (byte)3, (byte)-112, (byte)35, (byte)18, (byte)-80, (byte)0};
   private static final byte[] bgmData = new byte[]{(byte)2, (byte)74, (byte)58, (byte)64, (byte)4, (byte)0, (byte)125, (byte)28, (byte)-125, (byte)76, (byte)56, (byte)-60, (byte)-111, (byte)98, (byte)13, (byte)32, (byte)-29, (byte)18, (byte)69, (byte)-120, (byte)56, (byte)-125, (byte)8, (byte)42, (byte)-126, (byte)-84, (byte)44, (byte)-61, (byte)12, (byte)52, (byte)-61, (byte)-116, (byte)73, (byte)22, (byte)32, (byte)-46, (byte)14, (byte)49, (byte)36, (byte)88, (byte)77, (byte)5, (byte)-112, (byte)85, (byte)5, (byte)88, (byte)77, (byte)-124, (byte)88, (byte)85, (byte)-124, (byte)-40, (byte)69, (byte)-120, (byte)52, (byte)-125, (byte)76, (byte)56, (byte)-60, (byte)-111, (byte)98, (byte)14, (byte)48, (byte)-45, (byte)12, (byte)48, (byte)-86, (byte)10, (byte)-80, (byte)-101, (byte)8, (byte)-80, (byte)-45, (byte)14, (byte)49, (byte)36, (byte)88, (byte)85, (byte)5, (byte)88, (byte)77, (byte)-120, (byte)56, (byte)-125, (byte)8, (byte)73, (byte)18, (byte)0, (byte)0};


   SoundPlayer() {
      this.context = GameContext.instance;
   }

   /**
    * Plays data once as an effect. If the previous effect is still in state 0, it is reused
    * through stop and init, but only for a strictly higher priority; an equal or lower priority is
    * dropped. Otherwise a new Sound is built. Any exception resets lastPriority to 0 so later
    * effects are not blocked.
    */
   private void playEffect(int priority, byte[] data) {
      if(!GameCanvas.soundsOn) {
         return;
      }

      try {
         if(this.effectSound != null && this.effectSound.getState() == 0) {
            // a playing effect is only interrupted by one of higher priority
            if(priority <= this.lastPriority) {
               return;
            }

            this.effectSound.stop();
            this.effectSound.init(data, 1);
            // Integer division floors the volume to tens before scaling: volume 57 gives 5 * 12 =
            // 60, and any volume below 10 gives gain 0.
            this.effectSound.setGain(GameCanvas.soundVolume / 10 * 12);
            this.effectSound.play(1);
            this.lastPriority = priority;
         } else {
            this.effectSound = new Sound(data, 1);
            this.effectSound.setGain(GameCanvas.soundVolume / 10 * 12);
            this.effectSound.play(1);
            this.lastPriority = priority;
         }
      } catch (Exception e) {
         this.lastPriority = 0;
      }

   }

   /**
    * Builds and loops a new music Sound only when none exists or the current one is not in state
    * 0. A call while music is in state 0 does nothing, so startBgm never restarts a running tune.
    */
   private void playMusic(byte[] data) {
      if(!GameCanvas.musicOn) {
         return;
      }

      try {
         if(this.musicSound == null || this.musicSound.getState() != 0) {
            this.musicSound = new Sound(data, 1);
            this.musicSound.setGain(GameCanvas.musicVolume / 10 * 12);
            // play(0) asks the Nokia API for endless looping, unlike the single play(1) used for
            // effects.
            this.musicSound.play(0);
            return;
         }
      } catch (Exception e) {
         this.lastPriority = 0;
      }

   }

   /**
    * Reapplies the gain from GameCanvas.musicVolume to the current music, on the same floored-tens
    * scale as playMusic; with no music it does nothing.
    */
   public void setMusicVolume(int volume) {
      if(this.musicSound != null) {
         this.musicSound.setGain(GameCanvas.musicVolume / 10 * 12);
      }

   }

   void vibrate() {
      if(GameCanvas.vibrationOn) {
         try {
            // Vibrates at frequency 100 for 300 milliseconds, and any device failure is swallowed.
            DeviceControl.startVibra(100, 300L);
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   void stopAll() {
      this.stopSounds();
   }

   void onResume() {
   }

   /**
    * The effect is stopped outside the try, so an exception there reaches the caller, while
    * failures on the music side are swallowed.
    */
   void stopSounds() {
      if(this.effectSound != null) {
         this.effectSound.stop();
      }

      // Music is released and set to null after stopping so the next startBgm builds a fresh
      // Sound. effectSound is kept for releaseEffect.
      try {
         if(this.musicSound != null) {
            this.musicSound.stop();
            this.musicSound.release();
            this.musicSound = null;
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Stops, releases and clears the effect Sound, so the next playEffect constructs a new one
    * instead of reusing it.
    */
   void releaseEffect() {
      try {
         if(this.effectSound != null) {
            this.effectSound.stop();
            this.effectSound.release();
            this.effectSound = null;
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * After a successful stop and release, playEffect finds no effect to reuse and builds a new
    * Sound, so priority 1 is never compared here.
    */
   void playHitSound() {
      this.stopSounds();
      this.releaseEffect();
      this.playEffect(1, hitData);
   }

   /**
    * Same sequence and same tune as playHitSound.
    */
   void playHitSoundAlt() {
      this.stopSounds();
      this.releaseEffect();
      this.playEffect(1, hitData);
   }

   void playIntro() {
      this.stopSounds();
      this.releaseEffect();
      this.playEffect(1, introData);
   }

   void startBgm() {
      this.playMusic(bgmData);
   }
}
