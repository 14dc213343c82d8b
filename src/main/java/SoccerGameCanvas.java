/*
 * Runs a two-sided football match of five players each on a 240×320 canvas, in a fixed-point world
 * where 1024 units make one pitch tile. A thread started by showNotify repeatedly calls tick(null)
 * to advance the game, requests a repaint, and waits until paint has drawn the frame through the
 * same synchronized tick. updateGame branches on gameState to move the ten rows in playerData, the
 * ball, the pickups and the camera, and paintGame projects that state isometrically onto the
 * screen. keyPressed and keyReleased only set keyHeld flags, which the next step reads. Match
 * state round-trips through writeState and readState, and loadImages rebuilds team-coloured
 * sprites from packed resources through decodePng.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoccerGameCanvas extends BaseCanvas implements Runnable {
   /**
    * Nine palette entries per sprite with five columns each: entry k for team t (0-3) sits at k*5
    * + t, and column 4 colours the slot 0 sprites. loadImages writes them into palette slots 2-10,
    * and the score-bar badge uses entry 2 of the team's column.
    */
   private int[] spriteColors;
   /**
    * Six colours for the lightning strands drawn in state 6; strand k of twelve uses entry k >> 1.
    */
   private int[] shadeColors = new int[]{16777215, 13086189, 12351698, 9183899, 6558328, 4457028};
   /**
    * Indices 0-7 are held direction keys and also facing indices into directionVectors, so
    * controlPlayer and the state 6 steering can use a key index directly as a facing; 8 is fire
    * and 9 the 0 key.
    */
   private boolean[] keyHeld = new boolean[10];
   /**
    * The loop in run continues while this is true; showNotify sets it and hideNotify clears it.
    */
   private boolean running;
   private Thread gameThread;
   /**
    * Options hint shown for a while after showNotify, placed at the screen edge on the soft key's
    * side.
    */
   private Image optionsImage;
   private int optionsX;
   /**
    * Ticks the options hint stays up; paintGame slides it down out of view over the last 4096.
    */
   private int optionsTimer;
   private int optionsY;
   private long lastTimeMillis;
   private int elapsedMillis;
   /**
    * Step length in 1/1024 s units, not milliseconds: run converts at most 100 ms into at most 102
    * units. Every timer, velocity and time-to-target in this class uses this scale.
    */
   private int frameDeltaMillis;
   /**
    * Five x,y pairs per formation template as fractions of 1024; initGame copies entries 20-29
    * into both formation arrays through loadFormation.
    */
   private int[] formationData;
   /**
    * Per-slot formation fractions that steerSide and steerSideTo scale into pitch targets; the
    * human side uses rightOffsets and a computer side leftOffsets.
    */
   private int[] leftOffsets;
   private int[] rightOffsets;
   private int[] startOffsets;
   /**
    * Offset of the ball from its carrier for each facing, so a held ball sits ahead of the player;
    * facing 2 puts it 1024 to +x and 365 to +y.
    */
   private int[] kickOffsetsX;
   private int[] kickOffsetsY;
   /**
    * Facing vectors scaled to length 1024: 0 is -y, 2 is +x, 4 is +y and 6 is -x, with 724 for the
    * diagonals (1024 divided by the square root of 2).
    */
   private int[][] directionVectors;
   private Image wall1Image;
   private Image wall2Image;
   private Image wall3Image;
   private Image wall4Image;
   private Image[] sideWallImages;
   private Image[] crowdImages;
   private Image wall5Image;
   private Image wall6Image;
   /**
    * Ball images indexed [kickState][animFrame], six kick types by three rolling frames.
    */
   private Image[][] basSprites;
   private Image ballShadowImage;
   private Image selectorImage;
   /**
    * Drawn at columns 6 and 13 of both end lines.
    */
   private Image goalJumpersImage;
   private Image versusImage;
   /**
    * Pickup images indexed [pickup index][sparkFrame].
    */
   public Image[][] sparkImages;
   private Image freezeImage;
   /**
    * Entry 0 is scattered over ten random pitch cells and entry 1 is placed on cell [20][9] by
    * newGame and readState.
    */
   private Image[] overlayImages;
   /**
    * Indexed [cellV][cellU], 40 rows by 20 columns. Only overlay cells hold an image, so paintGame
    * draws tiles only there over its grey fill.
    */
   private Image[][] pitchTiles;
   /**
    * Indexed [set][facing][frame]. Sets 0 and 1 hold the two sides' colours and set 2 is drawn for
    * slot 0 of either side. Facings 0 and 4 get extra frames: 8 in sets 0 and 1 (adding 6-7), 11
    * in set 2 (adding 6-7 and 8-10).
    */
   private Image[][][] playerSprites;
   /**
    * cameraScreenX and cameraScreenY give the screen point where the corner of tile (cameraTileX,
    * cameraTileY) lands; setCamera derives all six camera fields from one focus point.
    */
   private int cameraScreenX;
   private int cameraScreenY;
   private int cameraTileX;
   private int cameraTileY;
   private int cameraOffsetX;
   private int cameraOffsetY;
   /**
    * Ball position at the start of the step; updateGame advances animFrame only when the ball has
    * moved since.
    */
   private int prevBallX;
   private int prevBallY;
   /**
    * Ball position in world units; moveBallStep keeps x within 0-20187 and y within 0-40667 by
    * bouncing.
    */
   private int ballX;
   private int ballY;
   /**
    * Kind of kick on the ball and also the basSprites row; 4 is plain. 0-3 come from the pause
    * menu or a pickup. 1 freezes a player who reaches it, 2 starts state 6 when the charge is
    * released, 3 turns a pass into state 5, and 0 scores extra and cannot be collected while loose
    * by a human-side player. 5 is shown only during state 5.
    */
   private int kickState;
   /**
    * Ball velocity in world units per second, that is per 1024 ticks.
    */
   private int ballVelX;
   private int ballVelY;
   /**
    * Ball frame, stepped through 0-2 whenever the ball has moved during the step.
    */
   private int animFrame;
   /**
    * Remaining ball speed measured by updateBallSpeed; moveBallStep lowers it by friction and
    * scales the velocity by the same ratio.
    */
   private int ballRollLeft;
   /**
    * True from kickBall until moveBallStep or a player hands the ball to passTarget; friction is
    * not applied meanwhile and a goal is not counted.
    */
   private boolean passInFlight;
   /**
    * Ticks of pass flight left; kickBall sets it to the computed flight time.
    */
   private int passTimer;
   private int[] passTarget;
   /**
    * Set for states above 14, which show bannerText or the intro and score slides.
    */
   private boolean showingBanner;
   /**
    * Current routine for updateGame: 0 is open play, the others are set pieces, banners and the
    * final score tally, and -1 follows the tally. Apart from readState, only setGameState changes
    * it, and it resets per-state values at the same time.
    */
   private int gameState;
   /**
    * Per-state timer in ticks. Some states count it up from 0; banner and restart states count it
    * down from 3072, or 3584 for the intro and goal banners.
    */
   private int stateTimer;
   /**
    * Kept only for writeState and readState.
    */
   private int previousState;
   private String bannerText;
   /**
    * Fifteen {depth key, id} entries: id -1 is the ball, -2 to -5 are pickups 0-3, and 0-9 are
    * player rows. buildDrawOrder sorts them by key.
    */
   private int[][] drawList;
   /**
    * Ten rows of 13 ints, side 0 in rows 0-4: [0] x, [1] y, [2] animation frame, [3] frame timer,
    * [4] facing 0-7, [5] ticks to reach the target, [6] target x, [7] target y, [8] and [9]
    * velocity, [10] slot, [11] side, [12] dribble count. All player-link fields point at these
    * same arrays, so links are tested with ==.
    */
   private int[][] playerData;
   /**
    * [side][slot] views onto the playerData rows, filled once by initGame.
    */
   private int[][][] playerRefs;
   /**
    * Player the set-piece routines send to the ball; updatePlayers leaves its velocity alone
    * instead of steering it to formation.
    */
   private int[] targetPlayer;
   /**
    * Row of the player holding the ball, or null while the ball is loose; a held ball is drawn at
    * the carrier's kickOffsets.
    */
   private int[] ballCarrier;
   /**
    * Last player to kick; it cannot collect the ball again until prevTimer runs out.
    */
   private int[] lastCarrier;
   /**
    * Pass candidate for the human side, chosen by updatePlayers during play or by the restart
    * code; drawn with selectorRedImage.
    */
   private int[] nearestPlayer;
   private int prevTimer;
   /**
    * Side that scored last. updateClock also stores startSide here at half time, so kickSide is
    * derived the same way after a goal and after a half.
    */
   private int lastScoringSide;
   /**
    * Side taking the next kick-off, the opposite of lastScoringSide.
    */
   private int kickSide;
   /**
    * Side holding the ball in a restart, read by states 3 and 4.
    */
   private int possessionSide;
   /**
    * Side that took the first kick-off; the second half starts with the other side.
    */
   private int startSide;
   /**
    * Side the human controls, 0 or 1, or -1 when both sides are computer-run.
    */
   private int humanSide;
   private int[][] teamStats;
   /**
    * Per side the active player: the human's controlled player or the player a computer side's
    * routine drives. Set pieces set both to null.
    */
   private int[][] selectedPlayers;
   /**
    * 0 in the first half and 1 in the second; halfTimeMs counts ticks into the current half up to
    * 184320, which is 180 s.
    */
   private int halfNumber;
   private int halfTimeMs;
   /**
    * Texts drawn by the intro (team names) and by the goal banner (each side's goals).
    */
   private String homeText;
   private String awayText;
   /**
    * Both goal counts joined by texts[6], shown mid-banner after a goal.
    */
   private String scoreLine;
   private int[] scoreBarLayout;
   /**
    * Width of the widest digit image; numbers are laid out in columns of this width.
    */
   private int digitWidth;
   private Image[] digitImages;
   /**
    * Minutes and seconds of remaining match time, two digits each.
    */
   private byte[] clockDigits;
   /**
    * Tens and units of each side's goals.
    */
   private byte[] scoreDigits;
   private int scoreBarOffset;
   private int scoreX;
   private int separatorHalfWidth;
   private Image separatorImage;
   /**
    * -1 while no shot is charging, otherwise 0-768 rising and falling while fire is held.
    */
   private int chargeLevel;
   private boolean chargeRising;
   /**
    * Marks the pass candidate; selectorImage marks the human's selected player.
    */
   private Image selectorRedImage;
   /**
    * Screen-space direction (dx - dy, dx + dy) from the camera focus toward an off-screen player;
    * paintGame turns it into an arrow on the screen edge.
    */
   private int arrowDx;
   private int arrowDy;
   private boolean showArrow;
   private Image[] arrowImages;
   /**
    * [0] time bonus, [1] result bonus, [2] play points, [3] elapsed match ticks at the human
    * side's last goal; state 12 adds [0]-[2] into totalScore.
    */
   private int[] pointsArray;
   /**
    * Six-digit numbers for the tally screen: [0] the row being counted down, [1] the running
    * total.
    */
   private byte[][] bannerDigits;
   /**
    * Labels of the three tally rows shown in state 12.
    */
   private String[] roundLabels;
   private int maxLabelHeight;
   private int titleHeight;
   private String titleText;
   private String subtitleText;
   /**
    * Side whose players bob in state 7.
    */
   private int celebratingSide;
   private int bobFrame;
   /**
    * Set by a fire press during play. It lets controlPlayer still pass when fire was pressed and
    * released before any step saw it held.
    */
   private boolean kickRequested;
   /**
    * After a computer side wins the ball, fire is ignored for 256 ticks; a negative value means
    * fire is accepted.
    */
   private int kickCooldown;
   /**
    * Ticks before isSkipPressed accepts a key in the current state.
    */
   private int pauseTimer;
   private boolean anyKeyPressed;
   /**
    * Four pickups of four ints each: x, y, timer, and 1 when shown.
    */
   private int[] sparkNodes;
   private int sparkFrame;
   private int sparkTimer;
   /**
    * Player frozen by a kickState 1 ball for tackleTimer ticks; movement, selection and pass
    * choice skip it.
    */
   private int[] tackledPlayer;
   private int tackleTimer;
   /**
    * Side whose type 2 kick started state 6, otherwise -1; kickingOther is the defending side.
    */
   private int kickingTeam;
   private int kickingOther;
   /**
    * Ticks spent in state 6, which ends it after 7168.
    */
   private int ballReturnTimer;
   /**
    * Four node frames cycled by lightningFrame in state 6.
    */
   private Image[] lightningImages;
   /**
    * Ball positions at the last two turns and now, steered in state 6; paintGame draws lightning
    * between them.
    */
   private int[][] ballTrail;
   private int[][] lightningPoints;
   private int lightningFrame;
   private int lightningTimer;
   /**
    * Ticks a kickState 0 ball has been loose; after 2048 it becomes a plain ball.
    */
   private int idleTimer;
   /**
    * cameraPixelX through sparkBase are scratch values that paintGame and updateSparks reuse as
    * loop counters, projected positions and wall cursors; their values matter only within one
    * call.
    */
   private int cameraPixelX;
   private int cameraPixelY;
   private int projDx;
   private int projDy;
   private int topRowX;
   private int bottomRowX;
   private int topRowY;
   private int bottomRowY;
   private int bannerStep;
   private int bottomRowStep;
   private int col;
   private int row;
   private int originX;
   private int originY;
   private int tileI;
   private int tileJ;
   private int cellU;
   private int cellV;
   private int sparkIdx;
   private int sparkBase;
   private int curSide;
   private int otherSide;
   private int scoreBarX;
   private int digitY;
   /**
    * Cycles through 0-10240 ticks; each wrap flips blinkOn and restarts the slide-in of the
    * score-bar digits.
    */
   private int cameraTimer;
   /**
    * Completed passes in a row, up to 5; each completion received by the human side adds streak ×
    * 50 points.
    */
   private int passStreak;
   /**
    * Speed factor in 1/1024 for computer-run chasing and dribbling; 90 % gives 921, and the pause
    * menu can set 50 % or 0.
    */
   private int powerScale;
   /**
    * false shows the match clock on the score bar, true the two scores with team badges.
    */
   private boolean blinkOn;
   private Image scoreBarImage;
   private boolean topRowDone;
   private boolean bottomRowDone;
   /**
    * Two score-bar badges recoloured with each side's team colour.
    */
   private Image[] sbsImages;
   /**
    * Nine MIDI players from /0.mid to /8.mid; an entry stays null when its file fails to load.
    */
   private Object[] midiPlayers;
   private Image shadowImage;
   public Image loadingImage;
   /**
    * Makes the kick-off music play once per newGame during the intro.
    */
   private boolean kickoffMusicPending;
   /**
    * CRC-32 lookup table built on first use by crc32.
    */
   private static long[] crcTable;
   /**
    * Set once the shared images have loaded; releaseResources clears it so loadImages loads them
    * again.
    */
   private boolean assetsLoaded;
   private boolean extraAssetsLoaded;

   /**
    * Fills the colour, formation and offset tables and loads the loading image; the per-match
    * arrays are allocated later by initGame.
    */
   public SoccerGameCanvas() {
      this.spriteColors = new int[]{16750950, 16750950, 16750950, 16750950, 1611776, 16764057, 16764057, 16764057, 16764057, 2541056, 16711680, 56027, 16771328, 10461087, 2541056, 14484741, 376511, 14535173, 9211020, 2140160, 13369344, 44719, 13416960, 8355711, 1611776, 10040115, 3378059, 10063923, 7566195, 2779662, 13635086, 963765, 13680398, 8882055, 2268160, 9240576, 31097, 9273600, 5789784, 483328, 10027008, 33668, 10062848, 6250335, 682496};
      this.formationData = new int[]{512, 0, 300, 300, 724, 300, 300, 900, 724, 900, 512, 0, 512, 300, 300, 900, 512, 900, 724, 900, 512, 0, 300, 300, 800, 600, 300, 1024, 800, 1024};
      this.leftOffsets = new int[10];
      this.rightOffsets = new int[10];
      // Kick-off spots for slots 0-4 as x,y pairs, which newGame mirrors for side 0. Slot 0
      // ends at (9728, 18432) for side 1 and (9728, 21504) for side 0.
      this.startOffsets = new int[]{9728, 19456, 8192, 18944, 11264, 18944, 6656, 19968, 12800, 19968};
      this.kickOffsetsX = new int[]{365, 831, 1024, 831, 365, -99, -293, -99};
      this.kickOffsetsY = new int[]{-293, -99, 365, 831, 1024, 831, 365, -99};
      this.directionVectors = new int[][]{{0, -1024}, {724, -724}, {1024, 0}, {724, 724}, {0, 1024}, {-724, 724}, {-1024, 0}, {-724, -724}};
      this.selectedPlayers = new int[2][];
      this.scoreBarOffset = 0;
      this.scoreX = 0;
      this.bottomRowStep = 0;
      this.assetsLoaded = false;
      this.extraAssetsLoaded = false;
      System.gc();
      this.loadLoadingImage();
      System.gc();
   }

   /**
    * Stores a percentage as a 1024-based factor with integer division: 90 becomes 921.
    */
   private void setPowerScale(int percentage) {
      this.powerScale = percentage * 1024 / 100;
   }

   /**
    * Loads the loading image once; a missing resource leaves it null.
    */
   private void loadLoadingImage() {
      if (this.loadingImage == null) {
         try {
            this.loadingImage = Image.createImage("/loading.png");
         } catch (Exception e) {
         }
      }

   }

   /**
    * Skips null sounds, which are MIDI players that failed to load.
    */
   public final void playSound(Object sound) {
      if (sound != null) {
         super.playSound(sound);
      }
   }

   /**
    * Creates and realizes one MIDI player per resource /0.mid to /8.mid; a failure leaves that
    * slot null, which playSound then ignores.
    */
   private void loadMidiPlayers() {
      this.midiPlayers = new Object[9];

      for(int i = 0; i < this.midiPlayers.length; ++i) {
         try {
            this.midiPlayers[i] = Manager.createPlayer(this.getClass().getResourceAsStream("/" + i + ".mid"), "audio/midi");
            ((Player)this.midiPlayers[i]).realize();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Drops the image references and clears both loaded flags, so the next loadImages reloads
    * everything. playerSprites becomes null and is reallocated there.
    */
   public final void releaseResources() {
      this.assetsLoaded = false;
      this.extraAssetsLoaded = false;
      this.shadowImage = null;

      int i;
      for(i = 0; i < this.overlayImages.length; ++i) {
         this.overlayImages[i] = null;
      }

      this.overlayImages = null;

      for(i = 0; i < 4; ++i) {
         this.lightningImages[i] = null;
         this.arrowImages[i] = null;
      }

      this.scoreBarImage = null;
      this.versusImage = null;
      this.lightningImages = null;
      this.arrowImages = null;
      this.optionsImage = null;
      this.selectorRedImage = null;
      this.selectorImage = null;
      this.goalJumpersImage = null;
      this.freezeImage = null;

      int j;
      for(i = 0; i < this.basSprites.length; ++i) {
         for(j = 0; j < this.basSprites[i].length; ++j) {
            this.basSprites[i][j] = null;
         }

         this.basSprites[i] = null;
      }

      this.basSprites = null;

      for(i = 0; i < this.playerSprites.length; ++i) {
         for(j = 0; j < this.playerSprites[i].length; ++j) {
            this.playerSprites[i][j] = null;
         }

         this.playerSprites[i] = null;
      }

      this.playerSprites = null;
      this.wall1Image = null;
      this.wall2Image = null;
      this.wall3Image = null;
      this.wall4Image = null;
      this.wall5Image = null;
      this.wall6Image = null;

      for(i = 0; i < this.sideWallImages.length; ++i) {
         this.sideWallImages[i] = null;
      }

      for(i = 0; i < this.crowdImages.length; ++i) {
         this.crowdImages[i] = null;
      }

      // Only the cells are cleared; the 40×20 array stays allocated for the next match.
      for(i = 0; i < 40; ++i) {
         for(j = 0; j < 20; ++j) {
            this.pitchTiles[i][j] = null;
         }
      }

      System.gc();
   }

   /**
    * Allocates the per-match arrays, links playerRefs to playerData, loads the music and digit
    * images, and builds the goal-banner layout. newGame and readState depend on all of these.
    */
   public final void initGame() {
      this.sbsImages = new Image[2];
      this.pitchTiles = new Image[40][20];
      this.ballTrail = new int[3][2];
      this.lightningPoints = new int[3][2];
      this.sparkNodes = new int[16];
      this.sideWallImages = new Image[10];
      this.crowdImages = new Image[5];
      this.bannerDigits = new byte[2][6];
      this.drawList = new int[15][2];
      this.clockDigits = new byte[4];
      this.scoreDigits = new byte[4];
      this.pointsArray = new int[4];
      this.playerData = new int[10][13];
      this.playerRefs = new int[2][5][];
      // teamStats per side: [0] attacking facing, 0 or 4, swapped at half time; [1] mode of the
      // selected player (-1 none, 0 on the ball, 2 waiting for a pass, 3 chasing, 4 pressing, 5
      // lockout timed by [3]); [2] goals; [4] time spent chasing; [5] state of slot 0's routine in
      // updatePlayerMove; [6] y of the own goal line; [7] team index 0-3; [8] last chosen kick type.
      this.teamStats = new int[2][9];

      for(int side = 0; side < 2; ++side) {
         for(int e = 0; e < 5; ++e) {
            // playerRefs rows are the same arrays as playerData rows, so a write through either is
            // seen by both.
            this.playerRefs[side][e] = this.playerData[side * 5 + e];
            // Side and slot stamped into [11] and [10] are what indexOfPlayer uses to save player
            // links.
            this.playerRefs[side][e][11] = side;
            this.playerRefs[side][e][10] = e;
         }
      }

      System.gc();
      this.loadMidiPlayers();
      // The second MIDI player also serves as the menu sound.
      BaseCanvas.shared.menuSound = this.midiPlayers[1];
      this.addCheat("bscheatft");
      this.addCheat("bscheatht");
      this.addCheat("bscheatfl");
      this.addCheat("bscheatfr");
      this.addCheat("bscheattp");
      this.addCheat("bscheatli");
      this.addCheat("bscheattb");
      this.addCheat("bscheatc2");
      this.addCheat("bscheatc1");
      this.digitImages = new Image[10];
      this.digitWidth = 0;
      int i;
      // Digit i is the first glyph whose name contains the digit i, and the separator the first
      // whose name contains a colon.
      if (!BaseCanvas.shared.useDigitFile) {
         for(i = 0; i < 10; ++i) {
            for(int j = 0; j < BaseCanvas.shared.glyphNames.length; ++j) {
               if (BaseCanvas.shared.glyphNames[j].indexOf("" + i) != -1) {
                  this.digitImages[i] = BaseCanvas.shared.glyphImages[j];
                  break;
               }
            }

            // digitWidth ends as the widest digit so every number uses fixed-width columns.
            if (this.digitImages[i].getWidth() > this.digitWidth) {
               this.digitWidth = this.digitImages[i].getWidth();
            }
         }

         for(int j = 0; j < BaseCanvas.shared.glyphNames.length; ++j) {
            if (BaseCanvas.shared.glyphNames[j].indexOf(":") != -1) {
               this.separatorImage = BaseCanvas.shared.glyphImages[j];
               break;
            }
         }
      } else {
         try {
            // /nums.mbi holds eleven length-prefixed packed images: digits 0-9, then the
            // separator.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/nums.mbi"));

            for(i = 0; i < 11; ++i) {
               int len = in.readInt();
               byte[] data = new byte[len];

               for(int k = 0; k < data.length; ++k) {
                  data[k] = in.readByte();
               }

               if (i != 10) {
                  this.digitImages[i] = decodePng(data);
                  if (this.digitImages[i].getWidth() > this.digitWidth) {
                     this.digitWidth = this.digitImages[i].getWidth();
                  }
               } else {
                  this.separatorImage = decodePng(data);
               }
            }

            in.close();
         } catch (Exception e) {
         }
      }

      System.gc();
      // separatorHalfWidth is half the width of texts[6]; i is reused for half its height.
      this.separatorHalfWidth = textWidth(texts[6]) >> 1;
      i = textHeight(texts[6]) >> 1;
      // Three triples of (start, end, end - start) for the goal banner slide: home text x, away
      // text x, separator y. With digitWidth 12 and separatorHalfWidth 5, home runs from -12 to 100, delta
      // 112. The separator drops from y 320 to the middle.
      this.scoreBarLayout = new int[]{-this.digitWidth, 120 - this.separatorHalfWidth - 3 - this.digitWidth, 0, 240 + this.digitWidth, 120 + this.separatorHalfWidth + 3, 0, 320, 160 - i, 0};

      // Fills each triple's third entry with end minus start, which paintGame scales by the slide
      // progress.
      for(int j = 0; j < 3; ++j) {
         this.scoreBarLayout[j * 3 + 2] = this.scoreBarLayout[j * 3 + 1] - this.scoreBarLayout[j * 3];
      }

      // Both formations load the same template at offset 20.
      this.loadFormation(this.rightOffsets, 20);
      this.loadFormation(this.leftOffsets, 20);
      System.gc();
   }

   /**
    * Wraps the title, the three tally labels and texts[0]-[5] to 240 px and measures the heights
    * paintGame spaces them by.
    */
   public final void layoutText() {
      if (this.roundLabels == null) {
         this.roundLabels = new String[3];
      }

      this.titleText = wrapText(texts[10], 240);
      this.maxLabelHeight = 0;

      // maxLabelHeight receives the tallest label height and titleHeight the title height;
      // paintGame uses both as vertical spacing.
      for(int i = 0; i < this.roundLabels.length; ++i) {
         this.roundLabels[i] = wrapText(texts[7 + i], 240);
         if (textHeight(this.roundLabels[i]) > this.maxLabelHeight) {
            this.maxLabelHeight = textHeight(this.roundLabels[i]);
         }
      }

      this.titleHeight = textHeight(this.titleText);

      for(int i = 0; i < 6; ++i) {
         texts[i] = wrapText(texts[i], 240);
      }

   }

   /**
    * Restores a match saved by writeState, reading fields in exactly the order writeState writes
    * them. Charge and key state is reset, images are reloaded for the saved team indices, and the
    * pitch overlay is scattered anew. Any read error is swallowed and the gauge still ends at 100.
    */
   public final void readState(byte[] data, Gauge gauge) {
      this.loadLoadingImage();
      // powerScale is not saved; every load resets it to 90 %.
      this.setPowerScale(90);

      try {
         ByteArrayInputStream bi = new ByteArrayInputStream(data);
         DataInputStream di = new DataInputStream(bi);
         this.gameState = di.readInt();
         this.stateTimer = di.readInt();
         this.previousState = di.readInt();

         int i;
         int j;
         for(i = 0; i < this.playerData.length; ++i) {
            for(j = 0; j < this.playerData[i].length; ++j) {
               this.playerData[i][j] = di.readInt();
            }
         }

         // Player links are stored as side*5 + slot, with -1 for null. They resolve back to the
         // shared playerData rows, so identity tests such as ballCarrier == playerRefs[s][i]
         // keep working.
         this.targetPlayer = this.playerByIndex(di.readInt());
         this.ballCarrier = this.playerByIndex(di.readInt());
         this.lastCarrier = this.playerByIndex(di.readInt());
         this.passTarget = this.playerByIndex(di.readInt());
         this.tackledPlayer = this.playerByIndex(di.readInt());
         this.tackleTimer = di.readInt();

         for(i = 0; i < this.teamStats.length; ++i) {
            for(j = 0; j < this.teamStats[i].length; ++j) {
               this.teamStats[i][j] = di.readInt();
            }

            this.selectedPlayers[i] = this.playerByIndex(di.readInt());
         }

         this.prevTimer = di.readInt();
         this.lastScoringSide = di.readInt();
         this.kickSide = di.readInt();
         this.possessionSide = di.readInt();
         this.startSide = di.readInt();
         this.humanSide = di.readInt();
         this.halfNumber = di.readInt();
         this.halfTimeMs = di.readInt();
         this.ballX = di.readInt();
         this.ballY = di.readInt();
         this.kickState = di.readInt();
         this.prevBallX = di.readInt();
         this.prevBallY = di.readInt();
         this.ballVelX = di.readInt();
         this.ballVelY = di.readInt();
         this.ballRollLeft = di.readInt();
         this.animFrame = di.readInt();
         this.passTimer = di.readInt();
         this.passInFlight = di.readBoolean();
         this.passStreak = di.readInt();
         this.idleTimer = di.readInt();

         for(i = 0; i < 16; ++i) {
            this.sparkNodes[i] = di.readInt();
         }

         for(i = 0; i < 4; ++i) {
            this.pointsArray[i] = di.readInt();
         }

         this.showArrow = di.readBoolean();
         this.arrowDx = di.readInt();
         this.arrowDy = di.readInt();
         this.kickingTeam = di.readInt();
         this.kickingOther = di.readInt();
         // chargeLevel and kickRequested are not saved; a restored match starts with no charge
         // pending.
         this.chargeLevel = -1;
         this.kickRequested = false;

         for(i = 0; i < this.keyHeld.length; ++i) {
            this.keyHeld[i] = false;
         }

         // teamStats[side][7] holds the saved team indices, which choose the sprite colours.
         this.loadImages(gauge, 0, 70, this.teamStats[0][7], this.teamStats[1][7]);

         // The overlay layout is not saved, so it is randomized again as in newGame.
         for(i = 0; i < 40; ++i) {
            for(j = 0; j < 20; ++j) {
               this.pitchTiles[i][j] = null;
            }
         }

         for(i = 0; i < 10; ++i) {
            int x = this.randomInt(36) + 1;
            j = this.randomInt(18) + 1;
            this.pitchTiles[x][j] = this.overlayImages[0];
         }

         this.pitchTiles[20][9] = this.overlayImages[1];
         this.buildDrawOrder();
         // A zero step lets updateCamera place the ball and camera without advancing the ball.
         this.frameDeltaMillis = 0;
         this.updateCamera();
         di.close();
      } catch (Exception e) {
      }

      gauge.setValue(100);
   }

   /**
    * Inverse of indexOfPlayer: -1 gives null, any other value the row side*5 + slot.
    */
   private int[] playerByIndex(int index) {
      return index == -1 ? null : this.playerData[index];
   }

   /**
    * Serializes the match in a fixed order that readState mirrors, storing player links as row
    * indices. Returns null if writing fails; the gauge moves to 5 and then 50.
    */
   public final byte[] writeState(Gauge gauge) {
      try {
         gauge.setValue(5);
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         DataOutputStream dout = new DataOutputStream(bo);
         dout.writeInt(this.gameState);
         dout.writeInt(this.stateTimer);
         dout.writeInt(this.previousState);

         int i;
         int j;
         for(i = 0; i < this.playerData.length; ++i) {
            for(j = 0; j < this.playerData[i].length; ++j) {
               dout.writeInt(this.playerData[i][j]);
            }
         }

         dout.writeInt(indexOfPlayer(this.targetPlayer));
         dout.writeInt(indexOfPlayer(this.ballCarrier));
         dout.writeInt(indexOfPlayer(this.lastCarrier));
         dout.writeInt(indexOfPlayer(this.passTarget));
         dout.writeInt(indexOfPlayer(this.tackledPlayer));
         dout.writeInt(this.tackleTimer);

         for(i = 0; i < this.teamStats.length; ++i) {
            for(j = 0; j < this.teamStats[i].length; ++j) {
               dout.writeInt(this.teamStats[i][j]);
            }

            dout.writeInt(indexOfPlayer(this.selectedPlayers[i]));
         }

         dout.writeInt(this.prevTimer);
         dout.writeInt(this.lastScoringSide);
         dout.writeInt(this.kickSide);
         dout.writeInt(this.possessionSide);
         dout.writeInt(this.startSide);
         dout.writeInt(this.humanSide);
         dout.writeInt(this.halfNumber);
         dout.writeInt(this.halfTimeMs);
         dout.writeInt(this.ballX);
         dout.writeInt(this.ballY);
         dout.writeInt(this.kickState);
         dout.writeInt(this.prevBallX);
         dout.writeInt(this.prevBallY);
         dout.writeInt(this.ballVelX);
         dout.writeInt(this.ballVelY);
         dout.writeInt(this.ballRollLeft);
         dout.writeInt(this.animFrame);
         dout.writeInt(this.passTimer);
         dout.writeBoolean(this.passInFlight);
         dout.writeInt(this.passStreak);
         dout.writeInt(this.idleTimer);

         for(i = 0; i < 16; ++i) {
            dout.writeInt(this.sparkNodes[i]);
         }

         for(i = 0; i < 4; ++i) {
            dout.writeInt(this.pointsArray[i]);
         }

         dout.writeBoolean(this.showArrow);
         dout.writeInt(this.arrowDx);
         dout.writeInt(this.arrowDy);
         dout.writeInt(this.kickingTeam);
         dout.writeInt(this.kickingOther);
         dout.flush();
         dout.close();
         gauge.setValue(50);
         return bo.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Row index from the side and slot stamped in [11] and [10]: side 1 slot 3 gives 8, null gives
    * -1.
    */
   private static int indexOfPlayer(int[] player) {
      return player == null ? -1 : player[11] * 5 + player[10];
   }

   /**
    * Starts a match. choice 0-3 is the human's team index and puts the human on side choice / 2; 4
    * or more makes both sides computer-run. The other side gets a different random team index,
    * images are loaded, players go to kick-off spots and the intro (state 20) begins.
    */
   public final void newGame(int choice, Gauge gauge) {
      this.kickoffMusicPending = true;
      this.loadLoadingImage();
      this.setPowerScale(90);
      this.selectedPlayers[0] = null;
      this.selectedPlayers[1] = null;
      this.targetPlayer = null;
      this.nearestPlayer = null;
      this.ballCarrier = null;
      this.lastCarrier = null;
      int otherSide;
      if (choice < 4) {
         this.humanSide = choice / 2;
         this.teamStats[this.humanSide][7] = choice;
         otherSide = 0;
         if (this.humanSide == 0) {
            otherSide = 1;
         }

         this.teamStats[otherSide][7] = this.teamStats[this.humanSide][7];

         // Re-rolls until the two team indices differ.
         while(this.teamStats[otherSide][7] == this.teamStats[this.humanSide][7]) {
            this.teamStats[otherSide][7] = this.randomInt(4);
         }
      } else {
         this.humanSide = -1;
         this.teamStats[0][7] = this.randomInt(4);
         this.teamStats[1][7] = this.teamStats[0][7];

         while(this.teamStats[1][7] == this.teamStats[0][7]) {
            this.teamStats[1][7] = this.randomInt(4);
         }
      }

      this.loadImages(gauge, 0, 70, this.teamStats[0][7], this.teamStats[1][7]);

      int j;
      for(otherSide = 0; otherSide < 40; ++otherSide) {
         for(j = 0; j < 20; ++j) {
            this.pitchTiles[otherSide][j] = null;
         }
      }

      // Scatters ten overlay images on random cells away from the border, then puts the centre
      // image on [20][9]; two scatters may share a cell.
      for(otherSide = 0; otherSide < 10; ++otherSide) {
         int x = this.randomInt(36) + 1;
         j = this.randomInt(18) + 1;
         this.pitchTiles[x][j] = this.overlayImages[0];
      }

      this.pitchTiles[20][9] = this.overlayImages[1];

      for(otherSide = 0; otherSide < 4; ++otherSide) {
         this.pointsArray[otherSide] = 0;
      }

      this.ballCarrier = null;
      this.targetPlayer = null;
      this.chargeLevel = -1;
      // startSide keeps the first kick-off side, so updateClock gives the second-half kick-off
      // to the other side.
      this.kickSide = this.randomInt(2);
      if (this.kickSide == 1) {
         this.startSide = 1;
      } else {
         this.startSide = 0;
      }

      // Side 0 starts facing 0 (attacking y 0) and side 1 facing 4; updateClock swaps them at half
      // time.
      this.teamStats[0][0] = 0;
      this.teamStats[1][0] = 4;
      this.teamStats[0][2] = 0;
      this.teamStats[1][2] = 0;
      this.halfTimeMs = 0;
      this.frameDeltaMillis = 0;
      this.halfNumber = 0;
      // With halfTimeMs and the step both 0 this only fills the clock digits, giving 06:00.
      this.updateClock();
      this.ballX = 10533;
      this.ballY = 20773;

      for(otherSide = 0; otherSide < 10; ++otherSide) {
         this.playerData[otherSide][8] = 0;
         this.playerData[otherSide][9] = 0;
         this.playerData[otherSide][2] = 0;
         this.playerData[otherSide][3] = 0;
         // Side 0 slots are mirrored through the pitch centre and side 1 uses the offsets
         // directly, each shifted 1024 away from the halfway line.
         if (otherSide < 5) {
            this.playerData[otherSide][0] = 19456 - this.startOffsets[otherSide * 2];
            this.playerData[otherSide][1] = 39936 - this.startOffsets[otherSide * 2 + 1] + 1024;
         } else {
            this.playerData[otherSide][0] = this.startOffsets[(otherSide - 5) * 2];
            this.playerData[otherSide][1] = this.startOffsets[(otherSide - 5) * 2 + 1] - 1024;
         }
      }

      this.buildDrawOrder();
      this.setCamera(this.ballX, this.ballY);
      this.randomizeSparks();
      this.kickState = 4;
      this.setGameState(20);
      gauge.setValue(100);
   }

   public final boolean isInPlay() {
      return this.gameState == 0;
   }

   /**
    * While the pause menu is open, the action index returned by menuAction drives menu commands.
    * Otherwise, in the game screen (screenMode 2), keys set keyHeld flags for the next step; key
    * code -7 is ignored.
    */
   public final void keyPressed(int key) {
      super.keyPressed(key);
      int gameKey;
      if (this.menuOpen) {
         // Action 0 ends the match and action 1 the current half: halfTimeMs at 184320 makes the
         // next updateClock close the half, and halfNumber 1 turns that into the final whistle.
         if ((gameKey = this.menuAction(key)) == 0) {
            this.halfNumber = 1;
            this.halfTimeMs = 184320;
         } else if (gameKey == 1) {
            this.halfTimeMs = 184320;
         } else if (gameKey == 6) {
            int side = this.humanSide;
            int other = 0;
            if (this.humanSide == 0) {
               other = 1;
            }

            this.switchControl(side, other, this.selectedPlayers[this.humanSide]);
            this.selectNearestPlayer(other);
            this.teamStats[other][1] = 5;
            this.teamStats[other][3] = 512;
            this.selectedPlayers[this.humanSide][6] = -1;
            this.keyHeld[8] = false;
            this.passStreak = 0;
         } else if (gameKey == 7) {
            this.setPowerScale(50);
         } else if (gameKey == 8) {
            this.setPowerScale(0);
         } else if (this.ballCarrier != null) {
            if (gameKey == 2) {
               this.teamStats[this.ballCarrier[11]][8] = 0;
               this.kickState = 0;
            } else if (gameKey == 3) {
               this.teamStats[this.ballCarrier[11]][8] = 1;
               this.kickState = 1;
            } else if (gameKey == 4) {
               this.teamStats[this.ballCarrier[11]][8] = 3;
               this.kickState = 3;
            } else if (gameKey == 5) {
               this.teamStats[this.ballCarrier[11]][8] = 2;
               this.kickState = 2;
            }
         }
      } else {
         if (this.screenMode != 2) {
            return;
         }

         if (key == -7) {
            return;
         }

         gameKey = this.getGameAction(key);
         // Any key arms anyKeyPressed, which lets isSkipPressed skip a restart sequence once its
         // pause is over.
         this.anyKeyPressed = true;
         // Outside states 3 and 4 every mapped key sets its flag; in those restart states only
         // left, right and fire matter, and only while a candidate exists.
         if (this.gameState != 3 && this.gameState != 4) {
            if (gameKey != LEFT && key != KEY_NUM4) {
               if (gameKey != RIGHT && key != KEY_NUM6) {
                  if (gameKey != UP && key != KEY_NUM2) {
                     if (gameKey != DOWN && key != KEY_NUM8) {
                        // Fire counts only in open play, once kickCooldown has gone negative.
                        if ((gameKey == FIRE || key == KEY_NUM5) && this.gameState == 0 && this.kickCooldown < 0) {
                           this.keyHeld[8] = true;
                           this.kickRequested = true;
                        } else if (key == KEY_NUM1) {
                           this.keyHeld[6] = true;
                        } else if (key == KEY_NUM3) {
                           this.keyHeld[0] = true;
                        } else if (key == KEY_NUM7) {
                           this.keyHeld[4] = true;
                        } else if (key == KEY_NUM9) {
                           this.keyHeld[2] = true;
                        } else if (key == KEY_NUM0) {
                           this.keyHeld[9] = true;
                        }
                     } else {
                        this.keyHeld[3] = true;
                     }
                  } else {
                     this.keyHeld[7] = true;
                  }
               } else {
                  this.keyHeld[1] = true;
               }
            } else {
               this.keyHeld[5] = true;
            }
         } else if (this.nearestPlayer != null) {
            if (gameKey == LEFT || key == KEY_NUM4) {
               this.keyHeld[5] = true;
            } else if (gameKey == RIGHT || key == KEY_NUM6) {
               this.keyHeld[1] = true;
            } else if (gameKey == FIRE || key == KEY_NUM5) {
               this.keyHeld[8] = true;
            }
         }

      }
   }

   /**
    * Clears the flag keyPressed set for the same key, without checking the menu or screen mode, so
    * a release always clears it.
    */
   public final void keyReleased(int key) {
      int gameKey = this.getGameAction(key);
      if (gameKey == LEFT || key == KEY_NUM4) {
         this.keyHeld[5] = false;
      } else if (gameKey == RIGHT || key == KEY_NUM6) {
         this.keyHeld[1] = false;
      } else if (gameKey == UP || key == KEY_NUM2) {
         this.keyHeld[7] = false;
      } else if (gameKey == DOWN || key == KEY_NUM8) {
         this.keyHeld[3] = false;
      } else if (gameKey == FIRE || key == KEY_NUM5) {
         this.keyHeld[8] = false;
      } else if (key == KEY_NUM1) {
         this.keyHeld[6] = false;
      } else if (key == KEY_NUM3) {
         this.keyHeld[0] = false;
      } else if (key == KEY_NUM7) {
         this.keyHeld[4] = false;
      } else if (key == KEY_NUM9) {
         this.keyHeld[2] = false;
      } else if (key == KEY_NUM0) {
         this.keyHeld[9] = false;
      }

   }

   /**
    * Advances the match by one step of frameDeltaMillis. It first runs the score-bar timer and
    * digits, then branches on gameState. Most branches move players, ball and camera and end with
    * buildDrawOrder; a branch that calls setGameState may return early, and later code in the same
    * step sees the new state.
    */
   private void updateGame() {
      this.prevBallX = this.ballX;
      this.prevBallY = this.ballY;
      if (this.optionsTimer > 0) {
         this.optionsTimer -= this.frameDeltaMillis;
      }

      // Every 10240 ticks blinkOn flips and the digits restart above the bar; between ticks 512
      // and 1536 they slide down one font height, so at 1024 digitY is -fontHeight/2.
      if (this.cameraTimer > 10240) {
         this.cameraTimer = 0;
         this.digitY = -BaseCanvas.shared.fontHeight;
         this.blinkOn = !this.blinkOn;
      } else {
         this.cameraTimer += this.frameDeltaMillis;
         if (this.cameraTimer < 512) {
            this.digitY = -BaseCanvas.shared.fontHeight;
         } else if (this.cameraTimer < 1536) {
            this.digitY = (BaseCanvas.shared.fontHeight * (this.cameraTimer - 512) >> 10) - BaseCanvas.shared.fontHeight;
         } else {
            this.digitY = 0;
         }
      }

      this.updateScoreDigits();
      if (this.gameState == 0) {
         // The frozen player thaws once tackleTimer drops below zero.
         if (this.tackleTimer > 0) {
            this.tackleTimer -= this.frameDeltaMillis;
            if (this.tackleTimer < 0) {
               this.tackledPlayer = null;
            }
         }

         // The non-human side holds the ball but its mode says otherwise. Repeating the hand-over
         // puts both sides' modes and chasers back in line. A computer-only match has no human
         // side.
         if (this.humanSide > -1 && this.ballCarrier != null && this.ballCarrier[11] != this.humanSide) {
            int side = 0;
            if (this.humanSide == 0) {
               side = 1;
            }

            if (this.teamStats[side][1] != 0) {
               this.switchControl(side, this.humanSide, this.ballCarrier);
               this.selectNearestPlayer(this.humanSide);
            }
         }

         // Slot 0 of each side runs its own routine in updatePlayerMove before the formation and
         // selected-player updates.
         this.updatePlayerMove(this.playerRefs[0][0], 0, 1);
         this.updatePlayerMove(this.playerRefs[1][0], 1, 0);
         // With the human on side 0, side 0 uses rightOffsets and controlPlayer, side 1
         // leftOffsets and updateSideAI; curSide and otherSide tell controlPlayer which side it
         // drives.
         if (this.humanSide == 0) {
            this.steerSide(this.rightOffsets, 0);
            this.steerSide(this.leftOffsets, 1);
            this.curSide = 0;
            this.otherSide = 1;
            this.controlPlayer(this.selectedPlayers[0]);
            this.updateSideAI(this.selectedPlayers[1], 1, 0);
            // A state 5 pass started by controlPlayer ends this step early, after the camera, draw
            // order and clock.
            if (this.gameState == 5) {
               this.showArrow = false;
               this.updateCamera();
               this.buildDrawOrder();
               this.updateClock();
               return;
            }

            // controlPlayer records kickingTeam when a type 2 kick is released; setGameState(6)
            // then fires the lightning shot.
            if (this.kickingTeam != -1 && this.ballCarrier[11] == this.kickingTeam) {
               this.setGameState(6);
               return;
            }

            this.kickingTeam = -1;
            this.updatePlayers();
         } else {
            // Otherwise side 0 runs on updateSideAI, and side 1 goes through controlPlayer
            // whenever it has a selected player.
            this.steerSide(this.leftOffsets, 0);
            this.steerSide(this.rightOffsets, 1);
            this.updateSideAI(this.selectedPlayers[0], 0, 1);
            if (this.selectedPlayers[1] != null) {
               this.curSide = 1;
               this.otherSide = 0;
               this.controlPlayer(this.selectedPlayers[1]);
            }

            if (this.gameState == 5) {
               this.showArrow = false;
               this.updateCamera();
               this.buildDrawOrder();
               this.updateClock();
               return;
            }

            if (this.kickingTeam != -1 && this.ballCarrier[11] == this.kickingTeam) {
               this.setGameState(6);
               return;
            }

            this.kickingTeam = -1;
            this.updatePlayers();
         }

         // A kickState 0 ball left loose for 2048 ticks becomes a plain ball.
         if (this.kickState == 0) {
            if (this.ballCarrier != null) {
               this.idleTimer = 0;
            } else {
               this.idleTimer += this.frameDeltaMillis;
               if (this.idleTimer > 2048) {
                  this.kickState = 4;
               }
            }
         }

         this.showArrow = false;
         // updateCamera also moves a loose ball, so this step's ball physics happens here.
         this.updateCamera();
         // Shows an arrow when the player the human needs is off screen: while chasing (modes 3
         // and 4) the selected player, measured from the ball; while holding the ball, the pass
         // candidate, measured from the selected player. The +9 and -12 are the ball's drawing
         // offsets in paintGame.
         if (this.humanSide > -1) {
            int dx;
            int dy;
            int px;
            int py;
            int sx;
            int sy;
            if (this.teamStats[this.humanSide][1] != 3 && this.teamStats[this.humanSide][1] != 4) {
               if (this.teamStats[this.humanSide][1] == 0 && this.nearestPlayer != null) {
                  dx = this.nearestPlayer[0] - this.selectedPlayers[this.humanSide][0];
                  dy = this.nearestPlayer[1] - this.selectedPlayers[this.humanSide][1];
                  px = this.nearestPlayer[0] - (this.cameraTileX << 10);
                  py = this.nearestPlayer[1] - (this.cameraTileY << 10);
                  sx = this.cameraScreenX + ((px - py) * 16 >> 10) + 9;
                  sy = this.cameraScreenY + ((px + py) * 8 >> 10) - 12;
                  if (sx < 0 || sx >= 240 || sy < 0 || sy >= 320) {
                     this.showArrow = true;
                     this.arrowDx = dx - dy;
                     this.arrowDy = dx + dy;
                  }
               }
            } else {
               dx = this.selectedPlayers[this.humanSide][0] - this.ballX;
               dy = this.selectedPlayers[this.humanSide][1] - this.ballY;
               px = this.selectedPlayers[this.humanSide][0] - (this.cameraTileX << 10);
               py = this.selectedPlayers[this.humanSide][1] - (this.cameraTileY << 10);
               sx = this.cameraScreenX + ((px - py) * 16 >> 10) + 9;
               sy = this.cameraScreenY + ((px + py) * 8 >> 10) - 12;
               if (sx < 0 || sx >= 240 || sy < 0 || sy >= 320) {
                  this.showArrow = true;
                  this.arrowDx = dx - dy;
                  this.arrowDy = dx + dy;
               }
            }

            // A zero arrowDx would divide by zero in paintGame's edge calculation.
            if (this.arrowDx == 0) {
               this.showArrow = false;
            }
         }

         // A computer side still chasing after 256 ticks picks its nearest player again, and
         // selectNearestPlayer restarts the count, so the chaser keeps tracking the ball.
         if (this.humanSide != 0 && this.teamStats[0][1] == 3) {
            this.teamStats[0][4] += this.frameDeltaMillis;
            if (this.teamStats[0][4] >= 256) {
               this.selectNearestPlayer(0);
            }
         }

         if (this.humanSide != 1 && this.teamStats[1][1] == 3) {
            this.teamStats[1][4] += this.frameDeltaMillis;
            if (this.teamStats[1][4] >= 256) {
               this.selectNearestPlayer(1);
            }
         }

         this.buildDrawOrder();
         this.updateClock();
         this.updateSparks();
         if (this.kickCooldown >= 0) {
            this.kickCooldown -= this.frameDeltaMillis;
         }

         // The last kicker cannot win the ball back until prevTimer, set to 1024 by every kick,
         // runs out.
         if (this.lastCarrier != null) {
            this.prevTimer -= this.frameDeltaMillis;
            if (this.prevTimer < 0) {
               this.lastCarrier = null;
            }
         }
      } else if (this.gameState == 6) {
         // State 6: the kicking side stands still and bobs, the defending side plays on, and each
         // direction press steers the ball at 14336 with no friction.
         this.showArrow = false;
         // The lightning node frame advances every 256 ticks, cycling 0-3.
         if (this.lightningTimer > 256) {
            this.lightningTimer -= 256;
            ++this.lightningFrame;
            if (this.lightningFrame > 3) {
               this.lightningFrame = 0;
            }
         } else {
            this.lightningTimer += this.frameDeltaMillis;
         }

         int i;
         for(i = 0; i < 5; ++i) {
            this.playerRefs[this.kickingTeam][i][8] = 0;
            this.playerRefs[this.kickingTeam][i][9] = 0;
            // Zero velocity and a large [5] keep updatePlayers from walking the kicking side
            // toward formation targets.
            this.playerRefs[this.kickingTeam][i][5] = 10000;
         }

         // The defending slot 0 routine can win the ball and start a restart, so the step stops if
         // the state changed.
         this.updatePlayerMove(this.playerRefs[this.kickingOther][0], this.kickingOther, this.kickingTeam);
         if (this.gameState != 6) {
            this.buildDrawOrder();
            return;
         }

         this.steerSide(this.leftOffsets, this.kickingOther);
         this.updateSideAI(this.selectedPlayers[this.kickingOther], this.kickingOther, this.kickingTeam);
         this.updatePlayers();

         for(i = 0; i < 8; ++i) {
            if (this.keyHeld[i]) {
               // The trail shifts back before the ball turns, so [1] and [2] keep the last two
               // turning points while [0] follows the ball.
               for(int t = this.ballTrail.length - 1; t > 0; --t) {
                  this.ballTrail[t][0] = this.ballTrail[t - 1][0];
                  this.ballTrail[t][1] = this.ballTrail[t - 1][1];
               }

               this.setBallVelocity(this.directionVectors[i][0] * 14336 >> 10, this.directionVectors[i][1] * 14336 >> 10);
               this.updateBallSpeed();
               // Each press steers once; the flag is cleared so a held key does not steer again.
               this.keyHeld[i] = false;
            }
         }

         this.updateCamera();
         this.ballTrail[0][0] = this.ballX + 146;
         this.ballTrail[0][1] = this.ballY + 146;
         this.buildDrawOrder();
         if (this.gameState != 6) {
            return;
         }

         this.stateTimer += this.frameDeltaMillis;
         // Frames 0, 6 and 7 cycle every 128 ticks, offset by slot so team mates bob out of step.
         this.bobFrame = (this.stateTimer >> 7) % 3;
         if (this.stateTimer > 768) {
            this.stateTimer -= 768;
         }

         byte[] frames = new byte[]{0, 6, 7};

         for(i = 0; i < 5; ++i) {
            this.playerRefs[this.kickingTeam][i][4] = this.teamStats[this.kickingTeam][0];
            this.playerRefs[this.kickingTeam][i][2] = frames[(this.bobFrame + i) % 3];
         }

         this.ballReturnTimer += this.frameDeltaMillis;
         // Ends when the ball is no longer type 2 (a wall bounce makes it 4), someone holds it, or
         // after 7168 ticks.
         if (this.kickState != 2 || this.ballCarrier != null || this.ballReturnTimer > 7168) {
            this.setGameState(0);
         }
      } else if (this.gameState == 5) {
         // State 5 lob: for 1228 ticks the ball shows the kickState 5 frames, staying at the
         // passer for the first 614 ticks and then at the receiver, with the camera following.
         // Afterwards the receiver becomes the selected carrier with a random [5] wait of 1024 or
         // more, and play resumes.
         if (this.stateTimer < 1228) {
            this.kickState = 5;
            if (this.stateTimer < 614) {
               this.animFrame = this.stateTimer * 5 >> 10;
            } else {
               if (this.ballCarrier != this.passTarget) {
                  this.ballCarrier = this.passTarget;
                  this.playSound(this.midiPlayers[5]);
               }

               this.animFrame = 5 - (this.stateTimer * 5 >> 10);
            }

            this.setCamera(this.ballCarrier[0] + 1024, this.ballCarrier[1]);
            this.ballX = this.ballCarrier[0] + this.kickOffsetsX[this.ballCarrier[4]];
            this.ballY = this.ballCarrier[1] + this.kickOffsetsY[this.ballCarrier[4]];
            this.stateTimer += this.frameDeltaMillis;
         } else {
            this.selectedPlayers[this.passTarget[11]] = this.passTarget;
            this.ballCarrier = this.passTarget;
            this.ballX = this.ballCarrier[0];
            this.ballY = this.ballCarrier[1];
            this.ballCarrier[5] = 1024 + this.randomInt(2048);
            this.passInFlight = false;
            this.ballVelX = 0;
            this.ballVelY = 0;
            this.passTimer = 0;
            this.kickState = 4;
            this.updateCamera();
            this.setGameState(0);
         }

         this.buildDrawOrder();
      } else if (this.gameState == 7) {
         // State 7: the camera stays on the ball for 1024 ticks, then spends 1024 ticks on each
         // scorer in slot order; at 6144 ticks, or on a skip key, state 8 follows.
         this.stateTimer += this.frameDeltaMillis;
         this.bobFrame = (this.stateTimer >> 7) % 3;
         byte[] frames = new byte[]{0, 6, 7};
         int side = 0;
         if (this.celebratingSide == 0) {
            side = 1;
         }

         for(int i = 0; i < 5; ++i) {
            this.playerRefs[this.celebratingSide][i][4] = this.teamStats[this.celebratingSide][0];
            this.playerRefs[this.celebratingSide][i][2] = frames[(this.bobFrame + i) % 3];
            this.playerRefs[side][i][2] = 0;
         }

         this.moveBallStep(this.frameDeltaMillis);
         this.buildDrawOrder();
         this.resetSparks();
         if (this.stateTimer < 1024) {
            this.setCamera(this.ballX, this.ballY);
         } else if (this.stateTimer < 6144) {
            int i = this.stateTimer - 1024 >> 10;
            this.setCamera(this.playerRefs[this.celebratingSide][i][0], this.playerRefs[this.celebratingSide][i][1]);
         } else {
            this.setGameState(8);
         }

         if (this.isSkipPressed()) {
            this.setGameState(8);
         }

         this.nearestPlayer = null;
      } else if (this.gameState == 8) {
         // State 8 drops control for both sides and sends everyone toward kick-off spots. A loose
         // ball is fetched by whichever of the ten players is nearest by squared distance (state
         // 9); a held ball goes straight to state 10.
         this.selectedPlayers[0] = null;
         this.selectedPlayers[1] = null;
         this.teamStats[0][1] = -1;
         this.teamStats[1][1] = -1;
         this.setFormationTargets(10240, 20480);
         if (this.ballCarrier == null) {
            // A pass still flying becomes an ordinary rolling ball, so friction can stop it.
            if (this.passInFlight) {
               this.passInFlight = false;
               this.updateBallSpeed();
            }

            this.moveBallStep(this.frameDeltaMillis);
            int dx = this.ballX - this.playerData[0][0];
            int dy = this.ballY - this.playerData[0][1];
            int best = 0;
            int bestDist = dx * dx + dy * dy;

            for(int p = 1; p < 10; ++p) {
               int px = this.ballX - this.playerData[p][0];
               int py = this.ballY - this.playerData[p][1];
               if (px * px + py * py < bestDist) {
                  best = p;
                  bestDist = px * px + py * py;
               }
            }

            this.targetPlayer = this.playerData[best];
            this.setGameState(9);
         } else {
            this.targetPlayer = null;
            this.setGameState(10);
         }

         this.nearestPlayer = null;
      } else if (this.gameState == 9) {
         // State 9: the chosen player runs at the ball and takes it once within 768 on both axes,
         // starting state 10; a skip key jumps to the kick-off set-up.
         this.moveBallStep(this.frameDeltaMillis);
         this.updatePlayers();
         int dx = this.ballX - this.targetPlayer[0];
         int dy = this.ballY - this.targetPlayer[1];
         setVelocity(this.targetPlayer, dx, dy);
         int dx2 = this.ballX - this.targetPlayer[0];
         int dy2 = this.ballY - this.targetPlayer[1];
         this.setCamera(this.ballX, this.ballY);
         this.buildDrawOrder();
         this.resetSparks();
         if (Math.abs(dx2) < 768 && Math.abs(dy2) < 768) {
            this.ballCarrier = this.targetPlayer;
            this.ballX = this.ballCarrier[0] + this.kickOffsetsX[this.ballCarrier[4]];
            this.ballY = this.ballCarrier[1] + this.kickOffsetsY[this.ballCarrier[4]];
            this.targetPlayer = null;
            this.setGameState(10);
         }

         if (this.isSkipPressed()) {
            this.resetAfterGoal();
         }

         this.nearestPlayer = null;
      } else if (this.gameState == 10) {
         // State 10: the holder passes to slot 4 of the kicking side, and once slot 4 holds the
         // ball state 1 walks everyone into place.
         this.resetSparks();
         if (this.passInFlight) {
            this.moveBallStep(this.frameDeltaMillis);
            this.updatePlayers();
            this.setCamera(this.ballX, this.ballY);
            this.buildDrawOrder();
         } else if (this.ballCarrier != this.playerRefs[this.kickSide][4]) {
            this.kickBall(this.playerRefs[this.kickSide][4]);
            this.targetPlayer = this.playerRefs[this.kickSide][4];
         } else {
            this.targetPlayer = null;
            this.selectedPlayers[0] = null;
            this.selectedPlayers[1] = null;
            this.setFormationTargets(10240, 20480);
            this.setGameState(1);
         }

         if (this.isSkipPressed()) {
            this.resetAfterGoal();
         }

         this.nearestPlayer = null;
      } else if (this.gameState == 2) {
         // State 2: slot 4 of kickSide holds the ball, every player faces its side's attacking
         // direction, and slot 3 is the human's default receiver.
         this.possessionSide = this.kickSide;
         this.selectedPlayers[this.possessionSide] = this.playerRefs[this.possessionSide][4];
         this.targetPlayer = this.selectedPlayers[this.possessionSide];
         this.teamStats[0][1] = -1;
         this.teamStats[1][1] = -1;
         this.ballCarrier = this.selectedPlayers[this.possessionSide];
         this.ballX = this.ballCarrier[0] + this.kickOffsetsX[this.ballCarrier[4]];
         this.ballY = this.ballCarrier[1] + this.kickOffsetsY[this.ballCarrier[4]];
         this.stateTimer = 1024;
         if (this.humanSide == this.possessionSide) {
            this.nearestPlayer = this.playerRefs[this.possessionSide][3];
         } else {
            this.nearestPlayer = null;
         }

         for(int i = 0; i < 10; ++i) {
            this.playerData[i][4] = this.teamStats[this.playerData[i][11]][0];
            this.playerData[i][8] = 0;
            this.playerData[i][9] = 0;
         }

         this.setGameState(3);
         // setGameState has reset stateTimer to 3072, so this leaves 3071 and state 3 skips its
         // one-time set-up for exactly 3072, keeping the positions chosen here.
         --this.stateTimer;
      } else if (this.gameState == 3 || this.gameState == 4) {
         // States 3 and 4 are restarts with the ball held. The human picks a receiver among slots
         // 1-4 with left and right and passes with fire, with no time limit; a computer side
         // passes when stateTimer runs out. State 4 also pins the carrier in place facing forward.
         if (this.gameState == 4) {
            this.ballCarrier[4] = this.teamStats[this.ballCarrier[11]][0];
            this.ballCarrier[6] = this.ballCarrier[0];
            this.ballCarrier[7] = this.ballCarrier[1];
            this.ballCarrier[9] = 0;
            this.ballCarrier[8] = 0;
         }

         // Runs only on the first step after setGameState (stateTimer exactly 3072): it places
         // both formations at depth 20334 and makes the carrier its side's only selected player.
         if (this.stateTimer == 3072) {
            this.stateTimer -= this.frameDeltaMillis;
            if (this.humanSide == this.possessionSide && this.nearestPlayer == null) {
               this.nearestPlayer = this.playerRefs[this.humanSide][1];
            }

            int side = this.ballCarrier[11];
            int other = 0;
            if (side == 0) {
               other = 1;
            }

            if (this.humanSide == -1) {
               this.steerSideTo(this.leftOffsets, side, 20334);
               this.steerSideTo(this.leftOffsets, other, 20334);
            } else if (this.humanSide == side) {
               this.steerSideTo(this.rightOffsets, side, 20334);
               this.steerSideTo(this.leftOffsets, other, 20334);
            } else {
               this.steerSideTo(this.leftOffsets, side, 20334);
               this.steerSideTo(this.rightOffsets, other, 20334);
            }

            this.teamStats[0][1] = -1;
            this.teamStats[1][1] = -1;
            this.selectedPlayers[side] = this.ballCarrier;
            this.selectedPlayers[other] = null;
            this.targetPlayer = null;
         }

         // updatePlayers overwrites nearestPlayer with its own candidate, so the human's choice is
         // saved around the call.
         int[] backupNearest = this.nearestPlayer;
         this.updatePlayers();

         for(int i = 0; i < 10; ++i) {
            this.playerData[i][4] = this.teamStats[this.playerData[i][11]][0];
         }

         this.nearestPlayer = backupNearest;
         this.updateCamera();
         this.buildDrawOrder();
         this.resetSparks();
         if (this.humanSide == this.possessionSide) {
            // The camera follows the candidate, and stateTimer is not counted down, so the restart
            // waits for the human.
            this.setCamera(this.nearestPlayer[0], this.nearestPlayer[1]);
            if (this.keyHeld[5]) {
               this.nearestPlayer = this.playerRefs[this.humanSide][this.findFreeSlot(this.nearestPlayer[10], -1, this.humanSide)];
               this.keyHeld[5] = false;
               return;
            }

            if (this.keyHeld[1]) {
               this.nearestPlayer = this.playerRefs[this.humanSide][this.findFreeSlot(this.nearestPlayer[10], 1, this.humanSide)];
               this.keyHeld[1] = false;
               return;
            }

            if (this.keyHeld[8]) {
               this.keyHeld[8] = false;
               this.passBall(this.nearestPlayer, this.humanSide);
               this.targetPlayer = null;
               // A lob chosen from the pause menu (kickState 3) has already entered state 5, which
               // must not be overwritten.
               if (this.gameState != 5) {
                  this.setGameState(0);
               }
            }

            return;
         }

         this.setCamera(this.ballX, this.ballY);
         this.stateTimer -= this.frameDeltaMillis;
         if (this.stateTimer <= 0) {
            if (this.gameState == 4) {
               // State 4 passes to the first slot from 1 upward that is not frozen and wins a
               // randomInt(10) < 6 roll, or to slot 3 when none does.
               int best = 0;

               for(int p = 1; p < 5; ++p) {
                  if (this.playerRefs[this.possessionSide][p] != this.tackledPlayer && this.randomInt(10) < 6) {
                     best = p;
                     p = 5;
                  }
               }

               if (best == 0) {
                  best = 3;
               }

               this.passBall(this.playerRefs[this.possessionSide][best], this.possessionSide);
            } else {
               this.passBall(this.playerRefs[this.possessionSide][3], this.possessionSide);
            }

            this.targetPlayer = null;
            this.setGameState(0);
         }
      } else if (this.gameState == 1) {
         // State 1: players walk to their targets and each one that has arrived turns to face
         // forward. Slot 4 of kickSide collects the ball within 1024 (1048576 is 1024 squared).
         // When all ten stand on their targets state 2 begins; a skip key puts them there at once.
         this.targetPlayer = null;
         this.selectedPlayers[0] = null;
         this.selectedPlayers[1] = null;
         this.updatePlayers();

         for(int i = 0; i < 10; ++i) {
            if (this.playerData[i][6] == this.playerData[i][0] && this.playerData[i][7] == this.playerData[i][1]) {
               this.playerData[i][4] = this.teamStats[this.playerData[i][11]][0];
            }
         }

         if (this.ballCarrier == null) {
            int dxb = this.ballX - this.playerRefs[this.kickSide][4][0];
            int dyb = this.ballY - this.playerRefs[this.kickSide][4][1];
            if (dxb * dxb + dyb * dyb < 1048576) {
               this.ballCarrier = this.playerRefs[this.kickSide][4];
            }
         }

         if (this.ballCarrier != null) {
            this.ballX = this.ballCarrier[0] + this.kickOffsetsX[this.ballCarrier[4]];
            this.ballY = this.ballCarrier[1] + this.kickOffsetsY[this.ballCarrier[4]];
         }

         this.setCamera(this.ballX, this.ballY);
         this.buildDrawOrder();
         this.resetSparks();
         if (this.allPlayersInPlace()) {
            this.setGameState(2);
         } else if (this.isSkipPressed()) {
            this.resetAfterGoal();
         }

         this.nearestPlayer = null;
      } else if (this.gameState == 12) {
         // State 12 tally: each row in turn shows its label and points for 512 ticks (1024 for the
         // second), moves them into the total over 2048 ticks, then shows the total. With
         // pointsArray[0] at 300, at stateTimer 2048 the row shows 150 and the total 150. From
         // 9728 the total blinks until 12800.
         int i;
         this.stateTimer += this.frameDeltaMillis;
         if (this.stateTimer < 512) {
            this.subtitleText = null;
            this.totalScore = 0;
            writeDigits(this.totalScore, this.bannerDigits[1]);
         } else if (this.stateTimer < 1024) {
            this.subtitleText = this.roundLabels[0];
            writeDigits(this.pointsArray[0], this.bannerDigits[0]);
         } else if (this.stateTimer < 3072) {
            i = this.stateTimer - 1024;
            writeDigits(this.pointsArray[0] - i * this.pointsArray[0] / 2048, this.bannerDigits[0]);
            writeDigits(this.totalScore + i * this.pointsArray[0] / 2048, this.bannerDigits[1]);
         } else if (this.stateTimer < 3584) {
            // subtitleText acts as a one-shot flag: the first step after each transfer clears it
            // and banks that row into totalScore exactly once.
            if (this.subtitleText != null) {
               this.subtitleText = null;
               this.totalScore = this.pointsArray[0];
            }

            writeDigits(this.totalScore, this.bannerDigits[1]);
         } else if (this.stateTimer < 4608) {
            this.subtitleText = this.roundLabels[1];
            writeDigits(this.pointsArray[1], this.bannerDigits[0]);
         } else if (this.stateTimer < 6656) {
            i = this.stateTimer - 4608;
            writeDigits(this.pointsArray[1] - i * this.pointsArray[1] / 2048, this.bannerDigits[0]);
            writeDigits(this.totalScore + i * this.pointsArray[1] / 2048, this.bannerDigits[1]);
         } else if (this.stateTimer < 7168) {
            if (this.subtitleText != null) {
               this.subtitleText = null;
               this.totalScore += this.pointsArray[1];
            }

            writeDigits(this.totalScore, this.bannerDigits[1]);
         } else if (this.stateTimer < 7680) {
            this.subtitleText = this.roundLabels[2];
            writeDigits(this.pointsArray[2], this.bannerDigits[0]);
         } else if (this.stateTimer < 9728) {
            i = this.stateTimer - 7680;
            writeDigits(this.pointsArray[2] - i * this.pointsArray[2] / 2048, this.bannerDigits[0]);
            writeDigits(this.totalScore + i * this.pointsArray[2] / 2048, this.bannerDigits[1]);
         } else if (this.stateTimer < 12800) {
            if (this.subtitleText != null) {
               this.subtitleText = null;
               this.totalScore += this.pointsArray[2];
            }

            writeDigits(this.totalScore, this.bannerDigits[1]);
         } else {
            // At 12800 ticks the listener gets finishCommand, and state -1 matches none of the
            // later transitions.
            this.listener.commandAction(this.finishCommand, this);
            this.setGameState(-1);
         }
      } else {
         // Kick-off music plays once, on the first step of the intro while stateTimer is still
         // exactly 3584.
         if (this.gameState == 20 && this.stateTimer == 3584 && this.kickoffMusicPending) {
            this.playSound(this.midiPlayers[1]);
            this.kickoffMusicPending = false;
         }

         // Banner states count down and chain on expiry: 20 to 15, 15 to 1, 16 to 8, 17 to 12, 18
         // to 3, 19 to 7.
         this.stateTimer -= this.frameDeltaMillis;
         if (this.stateTimer < 0) {
            if (this.gameState == 15) {
               this.halfNumber = 0;
               this.halfTimeMs = 0;
               this.updatePlayers();

               // Each player's target becomes where its current velocity would carry it over its
               // remaining [5] ticks.
               for(int i = 0; i < 10; ++i) {
                  this.playerData[i][6] = this.playerData[i][0] + (this.playerData[i][8] * this.playerData[i][5] >> 10);
                  this.playerData[i][7] = this.playerData[i][1] + (this.playerData[i][9] * this.playerData[i][5] >> 10);
               }

               this.setGameState(1);
            } else if (this.gameState == 20) {
               this.setGameState(15);
            } else if (this.gameState == 18) {
               this.setGameState(3);
            } else if (this.gameState == 16) {
               this.setGameState(8);
            } else if (this.gameState == 17) {
               this.setGameState(12);
            } else if (this.gameState == 19) {
               this.setGameState(7);
            }
         }
      }

      if (this.prevBallX != this.ballX || this.prevBallY != this.ballY) {
         ++this.animFrame;
         if (this.animFrame > 2) {
            this.animFrame = 0;
         }
      }

   }

   /**
    * Skips the walk to kick-off: formation targets are set and every player is moved straight onto
    * them before state 2.
    */
   private void resetAfterGoal() {
      this.setFormationTargets(10094, 20334);

      for(int i = 0; i < 10; ++i) {
         this.playerData[i][0] = this.playerData[i][6];
         this.playerData[i][1] = this.playerData[i][7];
      }

      this.setGameState(2);
   }

   private boolean isSkipPressed() {
      // True only once the 256-tick pause from setGameState has passed and a key arrived since the
      // previous step; tick clears anyKeyPressed after every step.
      if (this.pauseTimer < 0) {
         if (this.anyKeyPressed) {
            return true;
         }
      } else {
         this.pauseTimer -= this.frameDeltaMillis;
      }

      return false;
   }

   /**
    * Rebuilds drawList so paintGame draws back to front. The key y*20480 + x orders by y, then x,
    * since every x stays below 20480; a player at (5000, 3000) keys 61445000. Inactive pickups key
    * 0 and sort first.
    */
   private void buildDrawOrder() {
      this.drawList[0][0] = this.ballY * 20480 + this.ballX;
      this.drawList[0][1] = -1;

      int i;
      for(i = 0; i < 4; ++i) {
         int bi = i * 4;
         if (this.sparkNodes[bi + 3] == 1) {
            this.drawList[i + 1][0] = this.sparkNodes[bi + 1] * 20480 + this.sparkNodes[bi + 0];
         } else {
            this.drawList[i + 1][0] = 0;
         }

         this.drawList[i + 1][1] = -(i + 2);
      }

      for(i = 5; i < this.drawList.length; ++i) {
         int playerIdx = i - 5;
         this.drawList[i][0] = this.playerData[playerIdx][1] * 20480 + this.playerData[playerIdx][0];
         this.drawList[i][1] = playerIdx;
      }

      this.sortDrawList(this.drawList, 0, this.drawList.length - 1);
   }

   /**
    * Sets formation targets [6] and [7] for a side during play. The team spreads between its own
    * goal line and a depth limit that follows the ball: pushed toward the attacking end while the
    * side has or is receiving the ball, pulled back when the opponent has it. Facing 4 scales the
    * offsets from y 0; facing 0 mirrors them from 39936.
    */
   private void steerSide(int[] offsets, int side) {
      if (this.teamStats[side][0] == 4) {
         int limit;
         if (this.ballCarrier == null) {
            if (this.passInFlight) {
               if (this.passTarget[11] == side) {
                  // For facing 4 the limit is at least 30720 while attacking; slot 3 (offset 1024)
                  // then stands at 29696 and slot 1 (offset 300) at 8700.
                  limit = 30720;
                  if (30720 < this.ballY) {
                     limit = this.ballY;
                  }
               } else {
                  limit = 20480;
               }
            } else {
               limit = this.ballY;
            }
         } else if (this.ballCarrier[11] == side) {
            limit = 30720;
            if (30720 < this.ballY) {
               limit = this.ballY;
            }
         } else if (this.ballY > 24576) {
            limit = 24576;
         } else {
            limit = 20480;
         }

         // Keeps the limit at 37888 or less so the deepest slot stays 1024 inside the end line.
         if (limit > 37888) {
            limit = 37888;
         }

         for(int i = 0; i < 5; ++i) {
            // A carrier past y 31130 keeps its own target, which updateSideAI sets for its run at
            // goal.
            if (this.ballCarrier != this.playerRefs[side][i] || this.ballCarrier[1] <= 31130) {
               this.playerRefs[side][i][6] = 19456 * offsets[i << 1] >> 10;
               this.playerRefs[side][i][7] = offsets[(i << 1) + 1] * (limit - 1024) >> 10;
            }
         }
      } else {
         int limit;
         if (this.ballCarrier == null) {
            if (this.passInFlight) {
               if (this.passTarget[11] == side) {
                  limit = 10240;
                  if (10240 > this.ballY) {
                     limit = this.ballY;
                  }
               } else {
                  limit = 20480;
               }
            } else {
               limit = this.ballY;
            }
         } else if (this.ballCarrier[11] == side) {
            limit = 10240;
            if (10240 > this.ballY) {
               limit = this.ballY;
            }
         } else if (this.ballY < 16384) {
            limit = 16384;
         } else {
            limit = 20480;
         }

         // The mirrored limit for facing 0 stays at 3072 or more.
         if (limit < 3072) {
            limit = 3072;
         }

         for(int i = 0; i < 5; ++i) {
            // A facing 0 carrier below y 9830 likewise keeps its own target.
            if (this.ballCarrier != this.playerRefs[side][i] || this.ballCarrier[1] >= 9830) {
               this.playerRefs[side][i][6] = 19456 - (19456 * offsets[i << 1] >> 10);
               this.playerRefs[side][i][7] = 39936 - (offsets[(i << 1) + 1] * (39936 - limit) >> 10);
            }
         }
      }

   }

   /**
    * Like steerSide but with a fixed depth y, and [5] is zeroed so updatePlayers re-aims at once.
    * For facing 0 the depth is mirrored to 40960 - y first: with y 20334, slot 3 of a facing 4
    * side stands at 19310 and of a facing 0 side at 20626.
    */
   private void steerSideTo(int[] offsets, int side, int y) {
      int limit = y;
      if (this.teamStats[side][0] == 4) {
         for(int i = 0; i < 5; ++i) {
            this.playerRefs[side][i][6] = 19456 * offsets[i << 1] >> 10;
            this.playerRefs[side][i][7] = offsets[(i << 1) + 1] * (limit - 1024) >> 10;
            this.playerRefs[side][i][5] = 0;
         }
      } else {
         limit = 40960 - limit;

         for(int i = 0; i < 5; ++i) {
            this.playerRefs[side][i][6] = 19456 - (19456 * offsets[i << 1] >> 10);
            this.playerRefs[side][i][7] = 39936 - (offsets[(i << 1) + 1] * (39936 - limit) >> 10);
            this.playerRefs[side][i][5] = 0;
         }
      }

   }

   /**
    * Places both sides in kick-off formation at depth y and puts slot 4 of kickSide on (x, y). [5]
    * set to -1 makes updatePlayers aim every player at its target on the next step, and everyone
    * faces forward on frame 0.
    */
   private void setFormationTargets(int x, int y) {
      if (this.humanSide == -1) {
         this.steerSideTo(this.leftOffsets, 0, y);
         this.steerSideTo(this.leftOffsets, 1, y);
      } else if (this.humanSide == 0) {
         this.steerSideTo(this.rightOffsets, 0, y);
         this.steerSideTo(this.leftOffsets, 1, y);
      } else {
         this.steerSideTo(this.leftOffsets, 0, y);
         this.steerSideTo(this.rightOffsets, 1, y);
      }

      this.playerRefs[this.kickSide][4][6] = x;
      this.playerRefs[this.kickSide][4][7] = y;

      for(int i = 0; i < 10; ++i) {
         this.playerData[i][5] = -1;
         this.playerData[i][4] = this.teamStats[this.playerData[i][11]][0];
         this.playerData[i][2] = 0;
      }

   }

   /**
    * True only when all ten stand exactly on their targets; updatePlayers snaps a player onto its
    * target once within one step's travel, so exact equality is reached.
    */
   private boolean allPlayersInPlace() {
      for(int i = 0; i < 10; ++i) {
         if (this.playerData[i][6] != this.playerData[i][0] || this.playerData[i][7] != this.playerData[i][1]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Moves every player for one step and picks the human side's pass candidate. During play slot 0
    * follows updatePlayerMove's routine state. Selected players and targetPlayer keep their own
    * velocity and run the ball-contact rules; everyone else walks to formation targets. Facing and
    * animation then follow the velocity.
    */
   private void updatePlayers() {
      int bestPlayer = -1;
      int bestDistSq = 0;
      int targetX = 0;
      int targetY = 0;
      int targetDirX = 0;
      int targetDirY = 0;
      boolean hasTarget = false;
      // Candidates are searched only while the human side holds the ball, measured from a point
      // one tile ahead of the carrier.
      if (this.ballCarrier != null && this.ballCarrier[11] == this.humanSide) {
         hasTarget = true;
         targetDirX = this.directionVectors[this.ballCarrier[4]][0];
         targetDirY = this.directionVectors[this.ballCarrier[4]][1];
         targetX = this.ballCarrier[0] + targetDirX;
         targetY = this.ballCarrier[1] + targetDirY;
      }

      for(int i = 0; i < 10; ++i) {
         this.curSide = this.playerData[i][11];
         boolean skipAnimation = false;
         // The frozen player (tackledPlayer) neither moves nor animates.
         if (this.playerData[i] != this.tackledPlayer) {
            // During play, slot 0 follows the routine state that updatePlayerMove keeps in
            // teamStats[side][5].
            if (this.playerData[i][10] == 0 && this.gameState == 0) {
               this.playerData[i][0] += this.playerData[i][8] * this.frameDeltaMillis >> 10;
               this.playerData[i][1] += this.playerData[i][9] * this.frameDeltaMillis >> 10;
               // Routine state 1: face the velocity and use the alternating 3/5 frames.
               if (this.teamStats[this.curSide][5] == 1) {
                  this.playerData[i][4] = directionIndex(this.playerData[i][8], this.playerData[i][9], this.playerData[i][4]);
                  this.animatePlayer(this.playerData[i], true);
               } else if (this.teamStats[this.curSide][5] != 2 && this.teamStats[this.curSide][5] != 3) {
                  // Routine state 0: standing shows frame 8. Moving, the position advances a
                  // second time and the frame flips between 8 and 9, or 8 and 10 toward -x, every
                  // 122 ticks. setVelocity leaves [5] positive, so updatePlayerMove zeroes the
                  // velocity on the next step and this branch resets [5]; the shuffle therefore
                  // moves on alternate steps.
                  if (this.playerData[i][8] == 0) {
                     this.playerData[i][2] = 8;
                     this.playerData[i][5] = 0;
                  } else {
                     this.playerData[i][0] += this.playerData[i][8] * this.frameDeltaMillis >> 10;
                     this.playerData[i][1] += this.playerData[i][9] * this.frameDeltaMillis >> 10;
                     if (this.playerData[i][3] < 0) {
                        if (this.playerData[i][2] != 9 && this.playerData[i][2] != 10) {
                           if (this.playerData[i][8] < 0) {
                              this.playerData[i][2] = 10;
                              this.playerData[i][3] = 122;
                           } else {
                              this.playerData[i][2] = 9;
                              this.playerData[i][3] = 122;
                           }
                        } else {
                           this.playerData[i][2] = 8;
                           this.playerData[i][3] = 122;
                        }
                     } else {
                        this.playerData[i][3] -= this.frameDeltaMillis;
                     }
                  }
               } else {
                  // Routine states 2 and 3: once the arrival time [5] runs out the player is put
                  // exactly on its target.
                  this.playerData[i][5] -= this.frameDeltaMillis;
                  if (this.playerData[i][5] < 0) {
                     this.playerData[i][0] = this.playerData[i][6];
                     this.playerData[i][1] = this.playerData[i][7];
                  }

                  this.playerData[i][4] = directionIndex(this.playerData[i][8], this.playerData[i][9], this.playerData[i][4]);
                  this.animatePlayer(this.playerData[i], false);
               }
            } else {
               // nearest team mate ahead of the ball carrier becomes the pass candidate
               if (hasTarget && this.curSide == this.humanSide) {
                  int dx = this.playerData[i][0] - targetX;
                  int dy = this.playerData[i][1] - targetY;
                  // A positive dot product with the facing means the team mate is ahead of that
                  // point; the carrier itself is behind it and never qualifies.
                  if (dx * targetDirX + dy * targetDirY > 0) {
                     if (bestPlayer == -1) {
                        bestPlayer = i;
                        bestDistSq = dx * dx + dy * dy;
                     } else {
                        int distSq;
                        if ((distSq = dx * dx + dy * dy) < bestDistSq) {
                           bestDistSq = distSq;
                           bestPlayer = i;
                        }
                     }
                  }
               }

               // Formation walkers: when [5] runs out they are re-aimed at the target at 4096 per
               // second, and within one step's travel (frameDeltaMillis × 4, 408 for a 102-tick
               // step) they are put exactly on it. Reaching a pitch edge zeroes [5] so the next
               // step re-aims.
               if (this.selectedPlayers[0] != this.playerData[i] && this.selectedPlayers[1] != this.playerData[i] && this.targetPlayer != this.playerData[i]) {
                  int timeLeft;
                  if ((timeLeft = this.playerData[i][5] - this.frameDeltaMillis) < 1) {
                     int dx = this.playerData[i][6] - this.playerData[i][0];
                     int dy = this.playerData[i][7] - this.playerData[i][1];
                     int step = this.frameDeltaMillis * 4096 >> 10;
                     if (dx * dx + dy * dy <= step * step) {
                        this.playerData[i][0] = this.playerData[i][6];
                        this.playerData[i][1] = this.playerData[i][7];
                     }

                     setVelocity(this.playerData[i], dx, dy);
                  } else {
                     this.playerData[i][0] += this.playerData[i][8] * this.frameDeltaMillis >> 10;
                     this.playerData[i][1] += this.playerData[i][9] * this.frameDeltaMillis >> 10;
                     this.playerData[i][5] = timeLeft;
                     if (this.playerData[i][0] < 0) {
                        this.playerData[i][0] = 0;
                        this.playerData[i][5] = 0;
                     } else if (this.playerData[i][0] > 19456) {
                        this.playerData[i][0] = 19456;
                        this.playerData[i][5] = 0;
                     }

                     if (this.playerData[i][1] < 0) {
                        this.playerData[i][1] = 0;
                        this.playerData[i][5] = 0;
                     } else if (this.playerData[i][1] > 39936) {
                        this.playerData[i][1] = 39936;
                        this.playerData[i][5] = 0;
                     }
                  }
               } else {
                  // Selected players move freely within the pitch; a carrier pushed onto an end
                  // line runs the goal check.
                  this.playerData[i][0] += this.playerData[i][8] * this.frameDeltaMillis >> 10;
                  this.playerData[i][1] += this.playerData[i][9] * this.frameDeltaMillis >> 10;
                  if (this.playerData[i][0] < 0) {
                     this.playerData[i][0] = 0;
                  } else if (this.playerData[i][0] > 19456) {
                     this.playerData[i][0] = 19456;
                  }

                  if (this.playerData[i][1] < 0) {
                     this.playerData[i][1] = 0;
                     if (this.ballCarrier == this.playerData[i]) {
                        this.checkGoal(this.playerData[i][0], this.playerData[i][1], false);
                     }
                  } else if (this.playerData[i][1] > 39936) {
                     this.playerData[i][1] = 39936;
                     if (this.ballCarrier == this.playerData[i]) {
                        this.checkGoal(this.playerData[i][0], this.playerData[i][1], false);
                     }
                  }

                  if (this.gameState == 0) {
                     // A pressing player (mode 4) within 1024 of a held ball, or of a loose ball
                     // that is not type 0, contests it. A type 1 ball bounces back and freezes the
                     // presser for 5120 ticks, worth 40 points when the frozen player is not on
                     // the human side. Otherwise the presser's side takes the ball and the losing
                     // side is locked out for 512 ticks.
                     if (this.teamStats[this.curSide][1] == 4) {
                        if (this.ballCarrier != null || this.ballCarrier == null && this.kickState != 0) {
                           int dx = this.ballX - this.playerData[i][0];
                           int dy = this.ballY - this.playerData[i][1];
                           skipAnimation = true;
                           if (dx * dx + dy * dy < 1048576) {
                              this.otherSide = 0;
                              if (this.curSide == 0) {
                                 this.otherSide = 1;
                              }

                              if (this.kickState == 1) {
                                 this.ballVelX = -this.ballVelX;
                                 this.ballVelY = -this.ballVelY;
                                 this.tackledPlayer = this.playerData[i];
                                 if (this.tackledPlayer[11] != this.humanSide) {
                                    this.pointsArray[2] += 40;
                                 }

                                 this.tackleTimer = 5120;
                                 this.selectNearestPlayer(this.curSide);
                                 this.playSound(this.midiPlayers[3]);
                              } else {
                                 this.switchControl(this.curSide, this.otherSide, this.playerData[i]);
                                 this.selectNearestPlayer(this.otherSide);
                                 this.teamStats[this.otherSide][1] = 5;
                                 this.teamStats[this.otherSide][3] = 512;
                                 // [6] at -1 tells updateSideAI to choose a new run target.
                                 this.playerData[i][6] = -1;
                                 this.vibrate(100, 300);
                                 this.keyHeld[8] = false;
                                 this.passStreak = 0;
                              }

                              this.kickState = 4;
                           }
                        }
                     } else if (this.humanSide > -1 && this.ballCarrier == null && this.teamStats[this.humanSide][1] != 5 && this.playerData[i] != this.lastCarrier && this.curSide == this.humanSide) {
                        // A human-side player other than the last kicker collects a loose ball
                        // within 1024 unless its side is locked out. A type 1 ball freezes it, a
                        // type 0 ball cannot be collected, and any other type gives possession;
                        // catching the intended pass extends passStreak and anything else resets
                        // it.
                        int dx = this.ballX - this.playerData[i][0];
                        int dy = this.ballY - this.playerData[i][1];
                        if (dx * dx + dy * dy < 1048576) {
                           this.otherSide = 0;
                           if (this.curSide == 0) {
                              this.otherSide = 1;
                           }

                           if (this.kickState == 1) {
                              this.ballVelX = -this.ballVelX;
                              this.ballVelY = -this.ballVelY;
                              this.tackledPlayer = this.playerData[i];
                              if (this.tackledPlayer[11] != this.humanSide) {
                                 this.pointsArray[2] += 40;
                              }

                              this.tackleTimer = 5120;
                              this.kickState = 4;
                              this.selectNearestPlayer(this.curSide);
                              this.playSound(this.midiPlayers[3]);
                           } else if (this.kickState != 0) {
                              this.switchControl(this.curSide, this.otherSide, this.playerData[i]);
                              this.selectNearestPlayer(this.otherSide);
                              this.keyHeld[8] = false;
                              this.kickState = 4;
                              if (this.passInFlight && this.playerData[i] == this.passTarget) {
                                 if (this.passStreak < 5) {
                                    ++this.passStreak;
                                    if (this.ballCarrier[11] == this.humanSide) {
                                       this.pointsArray[2] += this.passStreak * 50;
                                    }
                                 }
                              } else {
                                 this.passStreak = 0;
                              }
                           }
                        }
                     }

                     // A carrier within 1024 of a shown pickup takes it: the pickup index becomes
                     // the kick type, and the human side scores 25.
                     if (this.playerData[i] == this.ballCarrier) {
                        for(int n = 0; n < 4; ++n) {
                           if (this.sparkNodes[n * 4 + 3] == 1) {
                              int dx = this.playerData[i][0] - this.sparkNodes[n * 4 + 0];
                              int dy = this.playerData[i][1] - this.sparkNodes[n * 4 + 1];
                              if (dx * dx + dy * dy < 1048576) {
                                 this.sparkNodes[n * 4 + 3] = 0;
                                 this.teamStats[this.curSide][8] = n;
                                 this.kickState = n;
                                 if (this.playerData[i][11] == this.humanSide) {
                                    this.pointsArray[2] += 25;
                                 }

                                 this.playSound(this.midiPlayers[6]);
                              }
                           }
                        }
                     }
                  }
               }

               this.playerData[i][4] = directionIndex(this.playerData[i][8], this.playerData[i][9], this.playerData[i][4]);
               this.animatePlayer(this.playerData[i], skipAnimation);
            }
         }
      }

      if (bestPlayer == -1) {
         this.nearestPlayer = null;
      } else {
         this.nearestPlayer = this.playerData[bestPlayer];
      }

   }

   /**
    * Sets the animation frame from movement: standing shows 0, starting to move begins at frame 1,
    * and running cycles 1-4 every 122 ticks, backwards in state 4. With isTackling set, frames 5
    * and 3 alternate every 122 ticks; frame 5 without it restarts the run cycle.
    */
   private void animatePlayer(int[] pd, boolean isTackling) {
      if (pd[8] == 0 && pd[9] == 0) {
         pd[2] = 0;
      } else if (pd[2] == 0) {
         pd[3] = 0;
         pd[2] = 1;
      } else if (isTackling) {
         if (pd[2] == 5) {
            if (pd[3] < 122) {
               pd[3] += this.frameDeltaMillis;
            } else {
               pd[2] = 3;
               pd[3] = 0;
            }
         } else if (pd[2] == 3) {
            if (pd[3] < 122) {
               pd[3] += this.frameDeltaMillis;
            } else {
               pd[2] = 5;
               pd[3] = 0;
            }
         } else {
            pd[2] = 5;
            pd[3] = 0;
         }
      } else if (pd[2] == 5) {
         pd[3] = 0;
         pd[2] = 1;
      } else {
         pd[3] += this.frameDeltaMillis;
         if (pd[3] > 122) {
            pd[3] = 0;
            if (this.gameState == 4) {
               --pd[2];
               if (pd[2] < 1) {
                  pd[2] = 4;
               }
            } else {
               ++pd[2];
               if (pd[2] > 4) {
                  pd[2] = 1;
               }
            }
         }
      }

   }

   /**
    * Runs slot 0 of a side through the routine state in teamStats[side][5]: 0 holds the own goal
    * line, moving along x to follow the ball; 1 runs at an opposing carrier; 2 runs at a loose
    * ball; 3 walks back to x 10240 on the own goal line, then returns to 0. A frozen slot 0 is
    * skipped.
    */
   private void updatePlayerMove(int[] target, int side, int other) {
      if (this.tackledPlayer == target) {
         return;
      }

      int dx;
      if (this.teamStats[side][5] == 0) {
         target[5] -= this.frameDeltaMillis;
         target[4] = this.teamStats[side][0];
         if (target[5] < 0) {
            if (target[8] == 0) {
               int tx;
               // The line position trails the ball by 5632, clamped so 6656 + tx stays within
               // 7680-12800: a ball at x 9000 gives tx 3368 and a target of 10024.
               if (this.ballX < 5632) {
                  tx = 1024;
               } else if (this.ballX > 12800) {
                  tx = 6144;
               } else {
                  tx = this.ballX - 5632;
               }

               dx = 6656 + tx - target[0];
               // Moves only when more than 512 away, starting with [3] at -1 so updatePlayers
               // picks a running frame at once; otherwise it waits another 512 ticks.
               if (Math.abs(dx) > 512) {
                  target[3] = -1;
                  setVelocity(target, dx, 0);
               } else {
                  target[5] = 512;
               }
            } else {
               target[0] = target[6];
               target[5] = 512;
            }
         } else {
            target[8] = 0;
            target[9] = 0;
         }

         int dx2;
         int dy;
         if (this.ballCarrier != null) {
            if (this.ballCarrier[11] == other) {
               dx2 = target[0] - this.ballCarrier[0];
               dy = target[1] - this.ballCarrier[1];
               // 44302336 is 6656 squared: an opposing carrier, or a loose ball that is not a pass
               // to this side, within 6656 starts a run.
               if (dx2 * dx2 + dy * dy < 44302336) {
                  target[2] = 0;
                  this.teamStats[side][5] = 1;
                  return;
               }
            }
         } else {
            dx2 = target[0] - this.ballX;
            dy = target[1] - this.ballY;
            if ((!this.passInFlight || this.passTarget[11] != side) && dx2 * dx2 + dy * dy < 44302336) {
               target[2] = 0;
               this.teamStats[side][5] = 2;
               return;
            }
         }
      } else {
         int dy;
         if (this.teamStats[side][5] == 1) {
            if (this.ballCarrier == null) {
               target[2] = 0;
               this.teamStats[side][5] = 2;
               return;
            }

            // Gives up and walks back (state 3) once the ball is more than 6656 from the middle of
            // the own goal line at x 10240.
            dy = this.teamStats[side][6] - this.ballY;
            dx = 10240 - this.ballX;
            if (dx * dx + dy * dy > 44302336) {
               this.teamStats[side][5] = 3;
               return;
            }

            dx = this.ballX - target[0];
            int ay = this.ballY - target[1];
            setVelocity(target, dx, ay);
            target[4] = directionIndex(target[8], target[9], target[4]);
            // On reaching the ball within 1024: a type 1 ball freezes slot 0 and bounces back,
            // scoring 40 for the human side when slot 0 is a computer player's.
            if (dx * dx + ay * ay < 1048576) {
               if (this.kickState == 1) {
                  this.ballVelX = -this.ballVelX;
                  this.ballVelY = -this.ballVelY;
                  this.tackledPlayer = target;
                  if (side != this.humanSide) {
                     this.pointsArray[2] += 40;
                  }

                  this.tackleTimer = 5120;
                  this.kickState = 4;
                  this.playSound(this.midiPlayers[3]);
               } else if (this.kickState == 0 && this.ballCarrier == null) {
                  // A loose type 0 ball cannot be collected, so slot 0 stops where it is for 2048
                  // ticks.
                  target[8] = 0;
                  target[9] = 0;
                  target[6] = target[0];
                  target[7] = target[1];
                  target[5] = 2048;
               } else {
                  // Winning the ball starts a slot-0 restart (state 4) and sets the routine to 3
                  // so slot 0 walks back afterward.
                  this.switchControl(side, other, target);
                  this.selectNearestPlayer(other);
                  this.setupKickOff(side, other);
                  this.teamStats[side][5] = 3;
                  this.keyHeld[8] = false;
                  this.kickState = 4;
                  this.passStreak = 0;
                  this.vibrate(100, 300);
               }
            }
         } else if (this.teamStats[side][5] == 2) {
            if (this.ballCarrier != null) {
               if (this.ballCarrier[11] == other) {
                  target[2] = 0;
                  this.teamStats[side][5] = 1;
               } else {
                  this.teamStats[side][5] = 3;
               }

               return;
            }

            dy = this.teamStats[side][6] - this.ballY;
            dx = 10240 - this.ballX;
            if (dx * dx + dy * dy > 44302336) {
               this.teamStats[side][5] = 3;
               return;
            }

            dx = this.ballX - target[0];
            int ay = this.ballY - target[1];
            setVelocity(target, dx, ay);
            if (dx * dx + ay * ay < 1048576) {
               if (this.kickState == 1) {
                  this.ballVelX = -this.ballVelX;
                  this.ballVelY = -this.ballVelY;
                  this.tackledPlayer = target;
                  if (side != this.humanSide) {
                     this.pointsArray[2] += 40;
                  }

                  this.tackleTimer = 5120;
                  this.kickState = 4;
                  this.playSound(this.midiPlayers[3]);
               } else if (this.kickState == 0) {
                  // Same stop for a loose type 0 ball reached in state 2.
                  target[8] = 0;
                  target[9] = 0;
                  target[6] = target[0];
                  target[7] = target[1];
                  target[5] = 2048;
               } else {
                  this.switchControl(side, other, target);
                  this.selectNearestPlayer(other);
                  this.setupKickOff(side, other);
                  this.teamStats[side][5] = 3;
                  this.keyHeld[8] = false;
                  this.kickState = 4;
                  this.passStreak = 0;
               }
            }
         } else if (this.teamStats[side][5] == 3) {
            // Walks to the goal line at x 10240; updatePlayers places it on the target once [5]
            // runs out, so exact y equality ends the walk.
            target[7] = this.teamStats[side][6];
            target[6] = 10240;
            setVelocity(target, target[6] - target[0], target[7] - target[1]);
            if (target[1] == target[7]) {
               target[8] = 0;
               target[9] = 0;
               target[5] = 512;
               target[3] = 0;
               target[4] = this.teamStats[side][0];
               this.teamStats[side][5] = 0;
            }
         }
      }

   }

   /**
    * Drives a computer side's selected player through the modes in teamStats[side][1]. 2 waits for
    * a pass. 3 chases at powerScale until within 2048 (4194304 = 2048²). 4 presses and picks a
    * new chaser if the ball gets farther. 5 waits out [3] before picking again. 0 has the ball.
    */
   private void updateSideAI(int[] selectedPlayer, int side, int other) {
      if (this.tackledPlayer == selectedPlayer) {
         return;
      }

      if (this.teamStats[side][1] == 2) {
         if (this.ballCarrier != null) {
            if (this.ballCarrier != selectedPlayer) {
               this.selectNearestPlayer(side);
               return;
            }

            // A pass received by slot 0 becomes a slot-0 restart instead.
            if (selectedPlayer[10] == 0) {
               this.setupKickOff(side, other);
               return;
            }

            // Receiving the pass ends it: mode 0, dribble count and timer reset, and the other
            // side gets a new chaser unless a human player is already selected there.
            this.teamStats[side][1] = 0;
            this.ballCarrier[12] = 0;
            this.ballCarrier[5] = 0;
            if (other != this.humanSide || this.selectedPlayers[other] == null) {
               this.selectNearestPlayer(other);
            }
         }
      } else if (this.teamStats[side][1] == 3) {
         // Chases at 4096 per second scaled by powerScale, e.g. 3686 at 90 %.
         setVelocity(selectedPlayer, this.ballX - this.selectedPlayers[side][0], this.ballY - this.selectedPlayers[side][1]);
         selectedPlayer[8] = selectedPlayer[8] * this.powerScale >> 10;
         selectedPlayer[9] = selectedPlayer[9] * this.powerScale >> 10;
         int dx = this.ballX - selectedPlayer[0];
         int dy = this.ballY - selectedPlayer[1];
         if (dx * dx + dy * dy < 4194304) {
            this.teamStats[side][1] = 4;
         }
      } else if (this.teamStats[side][1] == 4) {
         int dx = this.ballX - selectedPlayer[0];
         int dy = this.ballY - selectedPlayer[1];
         if (dx * dx + dy * dy > 4194304) {
            this.selectNearestPlayer(side);
         }
      } else if (this.teamStats[side][1] == 5) {
         this.teamStats[side][3] -= this.frameDeltaMillis;
         if (this.teamStats[side][3] <= 0) {
            this.selectNearestPlayer(side);
         }
      } else if (this.teamStats[side][1] == 0) {
         // Inside the attacking zone (y at least 31130 for facing 4, at most 9830 for facing 0)
         // the carrier runs at goal; steerSide leaves its target alone there.
         if (this.teamStats[side][0] == 4 && this.selectedPlayers[side][1] >= 31130 || this.teamStats[side][0] == 0 && this.selectedPlayers[side][1] <= 9830) {
            if (this.teamStats[side][0] == 4 && this.selectedPlayers[side][1] >= 36045 || this.teamStats[side][0] == 0 && this.selectedPlayers[side][1] <= 4915) {
               // close enough to the goal line: shoot at goal
               int shotX = 6656 + 7168 * (this.selectedPlayers[side][0] - 4096) / 12288 - this.selectedPlayers[side][0];
               int shotY;
               if (this.teamStats[side][0] == 0) {
                  shotY = -this.selectedPlayers[side][1];
               } else {
                  shotY = 40960 - this.selectedPlayers[side][1];
               }

               // Shot aim maps the shooter's x across the goal mouth: x 4096 aims at 6656 and x
               // 16384 at 13824, the same bounds checkGoal counts as a goal. The velocity is
               // twice the offset per second before friction.
               this.setBallVelocity(shotX << 1, shotY << 1);
               // The shooter cannot recollect the ball for 1024 ticks, and its side waits 512
               // ticks before choosing a chaser.
               this.prevTimer = 1024;
               this.lastCarrier = this.ballCarrier;
               this.ballCarrier[8] = 0;
               this.ballCarrier[9] = 0;
               this.ballCarrier = null;
               this.passInFlight = false;
               this.updateBallSpeed();
               this.teamStats[side][3] = 512;
               this.teamStats[side][1] = 5;
               return;
            }

            // [6] at -1 means no run target: a random x in the carrier's half of the pitch on the
            // shooting line becomes the target, approached at powerScale.
            if (selectedPlayer[6] == -1) {
               int offset = this.randomInt(6144);
               if (selectedPlayer[0] < 10240) {
                  selectedPlayer[6] = 4096 + offset;
               } else {
                  selectedPlayer[6] = 10240 + offset;
               }

               if (this.teamStats[side][0] == 4) {
                  selectedPlayer[7] = 36045;
               } else {
                  selectedPlayer[7] = 4915;
               }

               setVelocity(selectedPlayer, this.selectedPlayers[side][6] - this.selectedPlayers[side][0], this.selectedPlayers[side][7] - this.selectedPlayers[side][1]);
               selectedPlayer[8] = selectedPlayer[8] * this.powerScale >> 10;
               selectedPlayer[9] = selectedPlayer[9] * this.powerScale >> 10;
            }
         } else {
            // Outside the zone [5] counts down to the next decision.
            selectedPlayer[5] -= this.frameDeltaMillis;
            if (selectedPlayer[5] <= 0) {
               // With [12] at 0 randomInt returns 0, so the first decision is always a dribble;
               // each dribble leg raises [12] and widens the roll. A type 1 ball is never passed
               // here.
               if (this.randomInt(selectedPlayer[12]) >= 3 && this.kickState != 1) {
                  // The receiver is the next slot up, or slot 3 from slot 4. A frozen slot is
                  // skipped by walking up to 4 and then back down toward 1.
                  int slot = selectedPlayer[10];
                  boolean up = true;
                  if (slot == 4) {
                     slot = 3;
                  } else {
                     ++slot;
                  }

                  while(this.playerRefs[side][slot] == this.tackledPlayer) {
                     if (up) {
                        ++slot;
                        if (slot > 4) {
                           slot = 4;
                           up = !up;
                        }
                     } else {
                        --slot;
                        if (slot < 1) {
                           slot = 1;
                           up = !up;
                        }
                     }
                  }

                  this.passBall(this.playerRefs[side][slot], side);
               } else {
                  // A dribble leg goes mostly forward: with forward 900 the velocity before
                  // scaling is (446, 3239). The sideways part turns away from the far touch line,
                  // or flips at random when there is room.
                  int forward = this.randomInt(300) + 724;
                  int vx = 3686 * (1024 - forward) >> 10;
                  int vy = 3686 * forward >> 10;
                  if (this.teamStats[side][0] == 0) {
                     vy = -vy;
                  }

                  if (selectedPlayer[0] + vx >= 19456) {
                     vx = -vx;
                  } else if (selectedPlayer[0] - vx > 0 && this.randomInt(2) >= 1) {
                     vx = -vx;
                  }

                  selectedPlayer[8] = vx * this.powerScale >> 10;
                  selectedPlayer[9] = vy * this.powerScale >> 10;
                  selectedPlayer[5] = (5 + this.randomInt(4)) * 64;
                  ++selectedPlayer[12];
               }

               return;
            }

            // With the opposing selected player within 2048 (4194304 is 2048 squared) and a ball
            // that is not type 1, a roll of randomInt(4) ≥ 3 passes; when the opponent is farther
            // a new dribble leg starts.
            int dx = selectedPlayer[0] - this.selectedPlayers[other][0];
            int dy = selectedPlayer[1] - this.selectedPlayers[other][1];
            if (dx * dx + dy * dy < 4194304 && this.kickState != 1) {
               if (this.randomInt(4) >= 3) {
                  int slot = selectedPlayer[10];
                  boolean up = true;
                  if (slot == 4) {
                     slot = 3;
                  } else {
                     ++slot;
                  }

                  while(this.playerRefs[side][slot] == this.tackledPlayer) {
                     if (up) {
                        ++slot;
                        if (slot > 4) {
                           slot = 4;
                           up = !up;
                        }
                     } else {
                        --slot;
                        if (slot < 1) {
                           slot = 1;
                           up = !up;
                        }
                     }
                  }

                  this.passBall(this.playerRefs[side][slot], side);
                  return;
               }
            } else {
               int forward = this.randomInt(300) + 724;
               int vx = 3686 * (1024 - forward) >> 10;
               int vy = 3686 * forward >> 10;
               if (this.teamStats[side][0] == 0) {
                  vy = -vy;
               }

               if (selectedPlayer[0] + vx >= 19456) {
                  vx = -vx;
               } else if (selectedPlayer[0] - vx > 0 && this.randomInt(2) >= 1) {
                  vx = -vx;
               }

               selectedPlayer[8] = vx * this.powerScale >> 10;
               selectedPlayer[9] = vy * this.powerScale >> 10;
               selectedPlayer[5] = (5 + this.randomInt(4)) * 64;
               ++selectedPlayer[12];
            }

            // Outside the zone, [6] is kept at -1 so entering the zone chooses a fresh run target.
            selectedPlayer[6] = -1;
         }
      }

   }

   /**
    * Applies the human's keys to the selected player. Mode 5 waits out the lockout, mode 2 waits
    * for a pass, and any other mode runs in the held direction at 4096 per second. Fire charges a
    * shot while holding the ball and switches chasing to pressing otherwise.
    */
   private void controlPlayer(int[] player) {
      if (this.tackledPlayer == player) {
         // A frozen player cannot act, but fire while chasing hands control to another team mate.
         if (this.keyHeld[8] && this.teamStats[this.curSide][1] == 3) {
            this.selectNearestPlayer(player[11]);
         }

         return;
      }

      if (this.teamStats[this.curSide][1] == 5) {
         this.teamStats[this.curSide][3] -= this.frameDeltaMillis;
         if (this.teamStats[this.curSide][3] <= 0) {
            this.selectNearestPlayer(this.curSide);
         }

         return;
      }

      if (player != null) {
         if (this.teamStats[this.curSide][1] == 2) {
            if (this.ballCarrier != null) {
               if (this.ballCarrier == player) {
                  if (player[10] == 0) {
                     this.setupKickOff(this.curSide, this.otherSide);
                  } else {
                     this.teamStats[this.curSide][1] = 0;
                     this.ballCarrier[12] = 0;
                     this.ballCarrier[5] = 0;
                     this.selectNearestPlayer(this.otherSide);
                  }
               } else {
                  this.selectNearestPlayer(this.curSide);
               }
            }
         } else {
            // Diagonal keys set the facing directly; left or right then combine with up or down,
            // so right with down gives facing 2.
            if (this.keyHeld[3]) {
               player[4] = 3;
            } else if (this.keyHeld[7]) {
               player[4] = 7;
            } else if (this.keyHeld[4]) {
               player[4] = 4;
            } else if (this.keyHeld[2]) {
               player[4] = 2;
            } else if (this.keyHeld[6]) {
               player[4] = 6;
            } else if (this.keyHeld[0]) {
               player[4] = 0;
            }

            if (this.keyHeld[5]) {
               if (this.keyHeld[3]) {
                  player[4] = 4;
               } else if (this.keyHeld[7]) {
                  player[4] = 6;
               } else {
                  player[4] = 5;
               }
            } else if (this.keyHeld[1]) {
               if (this.keyHeld[3]) {
                  player[4] = 2;
               } else if (this.keyHeld[7]) {
                  player[4] = 0;
               } else {
                  player[4] = 1;
               }
            }

            // The velocity comes from the facing on every step, so the controlled player keeps
            // running in the last direction even with no key held.
            player[8] = this.directionVectors[player[4]][0] * 4096 >> 10;
            player[9] = this.directionVectors[player[4]][1] * 4096 >> 10;
            if (this.keyHeld[8]) {
               if (this.teamStats[this.curSide][1] == 0) {
                  // charge bar bounces between 0 and 768 while fire is held
                  if (this.chargeLevel == -1) {
                     this.chargeRising = true;
                     this.chargeLevel = this.frameDeltaMillis;
                  } else if (this.chargeRising) {
                     this.chargeLevel += this.frameDeltaMillis;
                     if (this.chargeLevel > 768) {
                        // Clamps at 768 and turns down; on the way down a negative value is
                        // reflected back up.
                        this.chargeLevel -= this.chargeLevel - 768;
                        this.chargeRising = false;
                     }
                  } else {
                     this.chargeLevel -= this.frameDeltaMillis;
                     if (this.chargeLevel < 0) {
                        this.chargeLevel = -this.chargeLevel;
                        this.chargeRising = true;
                     }
                  }
               } else if (this.teamStats[this.curSide][1] == 3) {
                  // While fire is held in chase mode the nearest team mate is selected again each
                  // step, and mode 4 (pressing) follows.
                  if (this.chargeLevel == -1) {
                     this.selectNearestPlayer(this.curSide);
                  }

                  // In chase mode, fire switches to pressing (4), except for the last kicker while
                  // prevTimer runs.
                  if (player != this.lastCarrier || this.prevTimer <= 0) {
                     this.teamStats[this.curSide][1] = 4;
                  }
               }
            } else if (this.teamStats[this.curSide][1] == 0) {
               // Releasing a charge: a type 2 ball hands over to state 6 through kickingTeam. A
               // charge under 109 passes to the candidate, or for a lob with no candidate to a
               // random other slot 1-4; a type 3 ball always passes. Anything else shoots along
               // the facing, with charge 384 scaling to 512 and a speed of 7168.
               if (this.chargeLevel > -1) {
                  if (this.kickState == 2) {
                     this.kickingTeam = this.curSide;
                     this.kickingOther = this.otherSide;
                     return;
                  }

                  int slot;
                  if (this.chargeLevel < 109) {
                     if (this.kickState == 3 && this.nearestPlayer == null) {
                        // Draws slots 1-4 until one differs from the passer's.
                        for(slot = player[10]; slot == player[10]; slot = this.randomInt(4) + 1) {
                        }

                        this.passBall(this.playerRefs[this.humanSide][slot], this.curSide);
                     } else {
                        this.passBall(this.nearestPlayer, this.curSide);
                     }
                  } else if (this.kickState == 3 && this.nearestPlayer != null) {
                     this.passBall(this.nearestPlayer, this.curSide);
                  } else if (this.kickState == 3) {
                     for(slot = player[10]; slot == player[10]; slot = this.randomInt(4) + 1) {
                     }

                     this.passBall(this.playerRefs[this.humanSide][slot], this.curSide);
                  } else {
                     this.chargeLevel <<= 10;
                     this.chargeLevel /= 768;
                     this.setBallVelocity(this.directionVectors[player[4]][0] * (this.chargeLevel * 14336 >> 10) >> 10, this.directionVectors[player[4]][1] * (this.chargeLevel * 14336 >> 10) >> 10);
                     this.prevTimer = 1024;
                     this.lastCarrier = this.ballCarrier;
                     this.ballCarrier = null;
                     this.passInFlight = false;
                     this.updateBallSpeed();
                     this.passStreak = 0;
                     this.teamStats[this.curSide][1] = 3;
                     if (this.kickState == 0) {
                        this.pointsArray[2] += 40;
                        this.playSound(this.midiPlayers[4]);
                        this.vibrate(100, 300);
                     }
                  }
               } else if (this.kickRequested) {
                  // A fire press released before any step saw it held still passes.
                  this.passBall(this.nearestPlayer, this.curSide);
               }

               this.chargeLevel = -1;
            } else if (this.teamStats[this.curSide][1] == 4) {
               // Releasing fire while pressing goes back to chasing with a fresh nearest pick.
               this.selectNearestPlayer(this.curSide);
            }
         }
      }

      this.kickRequested = false;
   }

   /**
    * Aims pd at the offset (dx, dy) at about 4096 units per second and stores the travel time in
    * ticks in [5]. Axis moves are exact; diagonals use a linear fit on slope = |dy/dx| in 1/1024,
    * with the axes swapping roles beyond 45 degrees. For dx = dy = 1024 the slope is 1024, the
    * velocity (2896, 2896) and [5] 362.
    */
   private static void setVelocity(int[] pd, int dx, int dy) {
      if (dx == 0) {
         if (dy == 0) {
            pd[8] = 0;
            pd[9] = 0;
            return;
         }

         pd[8] = 0;
         pd[9] = 4096 * (dy / Math.abs(dy));
         pd[5] = Math.abs((dy << 10) / 4096);
         return;
      }

      if (dy == 0) {
         pd[8] = 4096 * (dx / Math.abs(dx));
         pd[9] = 0;
         pd[5] = Math.abs((dx << 10) / 4096);
         return;
      }

      int slope;
      if ((slope = Math.abs((dy << 10) / dx)) <= 1024) {
         pd[8] = (4096 * (1024 - (300 * slope >> 10)) >> 10) * (dx / Math.abs(dx));
         pd[9] = (4096 * (724 * slope >> 10) >> 10) * (dy / Math.abs(dy));
         pd[5] = Math.abs((dx << 10) / pd[8]);
         return;
      }

      pd[8] = (4096 * (741376 / slope) >> 10) * (dx / Math.abs(dx));
      pd[9] = (4096 * (1024 - 307200 / slope) >> 10) * (dy / Math.abs(dy));
      pd[5] = Math.abs((dy << 10) / pd[9]);
   }

   /**
    * Quicksort on key [0]: the middle entry becomes the pivot at hi, the two scans swap
    * out-of-place entries, the pivot moves to its final place, and each part is sorted
    * recursively. Two-entry ranges are swapped directly.
    */
   private void sortDrawList(int[][] list, int lo, int hi) {
      int left = lo;
      int right = hi;
      if (left >= right) {
         return;
      }

      if (left == right - 1) {
         if (list[left][0] > list[right][0]) {
            int[] tmp = list[left];
            list[left] = list[right];
            list[right] = tmp;
         }

         return;
      }

      int[] pivot = list[(left + right) / 2];
      list[(left + right) / 2] = list[right];
      list[right] = pivot;

      while(left < right) {
         while(list[left][0] <= pivot[0] && left < right) {
            ++left;
         }

         while(pivot[0] <= list[right][0] && left < right) {
            --right;
         }

         if (left < right) {
            int[] tmp = list[left];
            list[left] = list[right];
            list[right] = tmp;
         }
      }

      list[hi] = list[right];
      list[right] = pivot;
      this.sortDrawList(list, lo, left - 1);
      this.sortDrawList(list, right + 1, hi);
   }

   /**
    * Shows the options hint for 6144 ticks. In the game screen with no menu open it makes sure a
    * game thread is running: a live thread is reused by setting running, and otherwise a new
    * thread starts.
    */
   public final void showNotify() {
      this.optionsTimer = 6144;
      if (this.screenMode != 2) {
         super.showNotify();
         return;
      }

      this.clearKeys();
      if (!this.menuOpen && !this.running) {
         if (this.gameThread == null) {
            this.running = true;
            this.gameThread = new Thread(this);
            this.gameThread.start();
            return;
         }

         if (this.gameThread.isAlive()) {
            this.running = true;
            return;
         }

         this.running = true;
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   /**
    * Clearing running lets run's loop end after its current step.
    */
   public final void hideNotify() {
      super.hideNotify();
      this.running = false;
   }

   private void clearKeys() {
      for(int i = 0; i < 10; ++i) {
         this.keyHeld[i] = false;
      }

   }

   /**
    * Game frames go through tick; clearing repaintPending releases run's wait loop for the next
    * step.
    */
   public final void paint(Graphics graphics) {
      if (this.screenMode != 2) {
         super.paint(graphics);
         return;
      }

      this.tick(graphics);
      this.repaintPending = false;
   }

   /**
    * Draws one frame: the tally screen in states 11-14, otherwise the pitch, walls and crowd,
    * shadows, selectors, ball, pickups and players in depth order, lightning, edge arrow, charge
    * bar, score bar, banners and the options hint. A world point projects to x = cameraScreenX +
    * (dx - dy)*16/1024 and y = cameraScreenY + (dx + dy)*8/1024, with dx and dy measured from the
    * camera tile.
    */
   public final void paintGame(Graphics graphics) {
      if (this.gameState >= 11 && this.gameState < 15) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         if (BaseCanvas.shared.backgroundImage != null) {
            graphics.drawImage(BaseCanvas.shared.backgroundImage, 240 - BaseCanvas.shared.backgroundImage.getWidth() >> 1, 320 - BaseCanvas.shared.backgroundImage.getHeight() >> 1, 20);
         }

         if (this.gameState == 12) {
            this.drawText(graphics, this.titleText, BaseCanvas.shared.glyphImages, 120, 3, 17);
            int y = this.titleHeight + 6;
            boolean started = false;
            int totalX;
            if (this.subtitleText != null) {
               this.drawText(graphics, this.subtitleText, BaseCanvas.shared.glyphImages, 120, y, 17);
               int x = y + (this.maxLabelHeight + 3);

               for(int i = 0; i < 6; ++i) {
                  // Leading zeros are skipped while the last digit is kept, and the first shown
                  // digit is placed so the number is centred on x 120: three digits start 1.5
                  // digit widths left of centre.
                  if ((this.bannerDigits[0][i] > 0 || i == 5) && !started) {
                     started = true;
                     x = 120 - ((6 - i) * this.digitWidth >> 1);
                  }

                  if (started) {
                     graphics.drawImage(this.digitImages[this.bannerDigits[0][i]], x, 160 - (BaseCanvas.shared.fontHeight >> 1), 20);
                     x += this.digitWidth;
                  }
               }

               totalX = x + (BaseCanvas.shared.fontHeight + 3);
            } else {
               totalX = y + (this.maxLabelHeight + 3 + BaseCanvas.shared.fontHeight + 3);
            }

            this.drawText(graphics, texts[4], BaseCanvas.shared.glyphImages, 120, 314 - BaseCanvas.shared.fontHeight - textHeight(texts[4]), 17);
            // After the last transfer (9728 ticks) the total is drawn on every other 256-tick
            // period, so it blinks.
            if (this.stateTimer >= 9728 && this.stateTimer / 256 % 2 == 0 || this.stateTimer < 9728) {
               boolean totalStarted = false;

               for(int i = 0; i < 6; ++i) {
                  if ((this.bannerDigits[1][i] > 0 || i == 5) && !totalStarted) {
                     totalStarted = true;
                     totalX = 120 - ((6 - i) * this.digitWidth >> 1);
                  }

                  if (totalStarted) {
                     graphics.drawImage(this.digitImages[this.bannerDigits[1][i]], totalX, 320 - BaseCanvas.shared.fontHeight - 3, 20);
                     totalX += this.digitWidth;
                  }
               }
            }
         }
      } else {
         graphics.setColor(6710886);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(0);
         this.topRowDone = false;
         this.bottomRowDone = false;
         this.topRowX = 0;
         this.bottomRowX = 0;
         this.topRowY = 0;
         this.bottomRowY = 0;
         this.bannerStep = 0;
         this.bottomRowStep = 0;

         // isometric pitch, drawn row by row from the back
         for(this.row = -2; this.row < 44; ++this.row) {
            this.originX = this.cameraScreenX - (this.row & 1) * 16;
            this.originY = this.cameraScreenY + this.row * 8 - 8;
            this.tileI = this.cameraTileY + (this.row + 1 >> 1);
            this.tileJ = this.cameraTileX + (this.row >> 1);

            for(this.col = -3; this.col < 12; ++this.col) {
               this.cellU = this.col + this.tileJ;
               this.cellV = this.tileI - this.col;
               // Along the x = 0 side there is a wall image every fourth row (cellV 3, 7, ... 39),
               // sideWallImages[cellV/4], with black filled above it.
               if (this.cellU == 0 && (this.cellV & 3) == 3) {
                  if (this.cellV >= 0 && this.cellV < 40) {
                     int wallX = this.col * 32 + this.originX - 32;
                     graphics.fillRect(wallX, 0, 97, this.originY - 26);
                     if (this.cellV == 35) {
                        graphics.fillRect(0, 0, wallX - 28, 320);
                     }

                     graphics.drawImage(this.sideWallImages[this.cellV >> 2], wallX, this.originY - (this.sideWallImages[this.cellV >> 2].getHeight() - 25), 20);
                  }
               } else if (this.cellU == 19 && (this.cellV & 3) == 3 && this.cellV > 0 && !this.topRowDone) {
                  // The first far-column cell with cellV one less than a multiple of 4 records
                  // where the diagonal wall run starts; that run is drawn after the sprites.
                  this.topRowDone = true;
                  this.topRowX = this.col * 32 + this.originX + 16;
                  this.topRowY = this.originY - 76;
                  this.bannerStep = this.cellV;
               }

               // Along cellV = 0 there is a crowd image every fourth column, crowdImages[cellU/4],
               // with black above. The wall2Image version sits 32 px lower.
               if (this.cellV == 0) {
                  if ((this.cellU & 3) == 0 && this.cellU < 20 && this.cellU > -1) {
                     int standX = this.col * 32 + 16 + this.originX;
                     graphics.fillRect(standX, 0, 97, this.originY);
                     if (this.cellU == 16) {
                        graphics.fillRect(standX + 64, 0, 176 - standX, 320);
                     }

                     if (this.crowdImages[this.cellU >> 2] == this.wall2Image) {
                        graphics.drawImage(this.crowdImages[this.cellU >> 2], standX, this.originY - (this.sideWallImages[this.cellV >> 2].getHeight() - 81), 20);
                     } else {
                        graphics.drawImage(this.crowdImages[this.cellU >> 2], standX, this.originY - (this.sideWallImages[this.cellV >> 2].getHeight() - 49), 20);
                     }
                  }

                  if (this.cellU == 13 || this.cellU == 6) {
                     graphics.drawImage(this.goalJumpersImage, this.col * 32 + this.originX, this.originY, 20);
                  }
               } else if (this.cellV == 39) {
                  // The first end-line cell at a multiple of 4 records the start of the other wall
                  // run, also drawn after the sprites.
                  if (!this.bottomRowDone && (this.cellU & 3) == 0 && this.cellU >= 0) {
                     this.bottomRowDone = true;
                     this.bottomRowX = this.col * 32 + this.originX - 32;
                     this.bottomRowY = this.originY - 52;
                     this.bottomRowStep = this.cellU;
                  }

                  if (this.cellU == 13 || this.cellU == 6) {
                     graphics.drawImage(this.goalJumpersImage, this.col * 32 + this.originX, this.originY, 20);
                  }
               }

               int tileX;
               // Only cells holding an overlay image that overlap the 240×320 screen are drawn,
               // treating each tile as 52 by 26 px.
               if (this.cellV > -1 && this.cellV < 40 && this.cellU > -1 && this.cellU < 20 && this.pitchTiles[this.cellV][this.cellU] != null && (tileX = this.col * 32 + this.originX) < 240 && this.originY < 320 && tileX + 52 > 0 && this.originY + 26 > 0) {
                  graphics.drawImage(this.pitchTiles[this.cellV][this.cellU], tileX, this.originY, 20);
               }
            }
         }

         this.cameraPixelX = this.cameraTileX << 10;
         this.cameraPixelY = this.cameraTileY << 10;

         // shadows of pickups and players
         for(this.cellV = 0; this.cellV < this.drawList.length; ++this.cellV) {
            if (this.drawList[this.cellV][1] != -1) {
               if (this.drawList[this.cellV][1] < 0) {
                  this.cellU = (-this.drawList[this.cellV][1] - 2) * 4;
                  if (this.sparkNodes[this.cellU + 3] == 1) {
                     this.projDx = this.sparkNodes[this.cellU + 0] - this.cameraPixelX;
                     this.projDy = this.sparkNodes[this.cellU + 1] - this.cameraPixelY;
                     this.col = this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10) + 1;
                     this.row = this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10);
                     if (this.col >= -15 && this.col < 240 && this.row >= -35 && this.row < 320) {
                        graphics.drawImage(this.shadowImage, this.col, this.row, 20);
                     }
                  }
               } else {
                  this.cellU = this.drawList[this.cellV][1];
                  this.projDx = this.playerData[this.cellU][0] - this.cameraPixelX;
                  this.projDy = this.playerData[this.cellU][1] - this.cameraPixelY;
                  this.col = this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10) + 2;
                  this.row = this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10) - 7;
                  if (this.col >= -15 && this.col < 240 && this.row >= -35 && this.row < 320) {
                     graphics.drawImage(this.shadowImage, this.col, this.row, 20);
                  }
               }
            }
         }

         // The selectors go under every sprite: red for the pass candidate, the other for the
         // human's selected player.
         if (this.humanSide > -1) {
            if (this.nearestPlayer != null) {
               this.projDx = this.nearestPlayer[0] - this.cameraPixelX;
               this.projDy = this.nearestPlayer[1] - this.cameraPixelY;
               graphics.drawImage(this.selectorRedImage, this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10), this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10) - 10, 20);
            }

            if (this.selectedPlayers[this.humanSide] != null) {
               this.projDx = this.selectedPlayers[this.humanSide][0] - this.cameraPixelX;
               this.projDy = this.selectedPlayers[this.humanSide][1] - this.cameraPixelY;
               graphics.drawImage(this.selectorImage, this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10), this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10) - 10, 20);
            }
         }

         // ball, pickups and players in depth order
         for(this.cellV = 0; this.cellV < this.drawList.length; ++this.cellV) {
            if (this.drawList[this.cellV][1] == -1) {
               this.projDy = this.ballY - this.cameraPixelY;
               this.projDx = this.ballX - this.cameraPixelX;
               // Each entry's drawing offset differs: the ball gets its shadow plus
               // basSprites[kickState][animFrame], pickups are lifted 16 px, and players 35 px.
               graphics.drawImage(this.ballShadowImage, this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10) + 9, this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10) - 8, 20);
               graphics.drawImage(this.basSprites[this.kickState][this.animFrame], this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10) + 9, this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10) - 12, 20);
            } else if (this.drawList[this.cellV][1] < 0) {
               this.cellU = (-this.drawList[this.cellV][1] - 2) * 4;
               if (this.sparkNodes[this.cellU + 3] == 1) {
                  this.projDx = this.sparkNodes[this.cellU + 0] - this.cameraPixelX;
                  this.projDy = this.sparkNodes[this.cellU + 1] - this.cameraPixelY;
                  this.col = this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10) + 6;
                  this.row = this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10) - 16;
                  if (this.col >= -15 && this.col < 240 && this.row >= -35 && this.row < 320) {
                     graphics.drawImage(this.sparkImages[this.cellU / 4][this.sparkFrame], this.col, this.row, 20);
                  }
               }
            } else {
               this.cellU = this.drawList[this.cellV][1];
               this.projDx = this.playerData[this.cellU][0] - this.cameraPixelX;
               this.projDy = this.playerData[this.cellU][1] - this.cameraPixelY;
               this.col = this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10);
               this.row = this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10) - 35;
               if (this.col >= -15 && this.col < 240 && this.row >= -35 && this.row < 320) {
                  // A frozen player shows freezeImage; slot 0 uses sprite set 2 and everyone else
                  // their side's set.
                  if (this.playerData[this.cellU] == this.tackledPlayer) {
                     graphics.drawImage(this.freezeImage, this.col, this.row, 20);
                  } else if (this.playerData[this.cellU][10] == 0) {
                     graphics.drawImage(this.playerSprites[2][this.playerData[this.cellU][4]][this.playerData[this.cellU][2]], this.col, this.row, 20);
                  } else {
                     graphics.drawImage(this.playerSprites[this.playerData[this.cellU][11]][this.playerData[this.cellU][4]][this.playerData[this.cellU][2]], this.col, this.row, 20);
                  }
               }
            }
         }

         // State 6 lightning: the three trail points are projected, then twelve jittered strands
         // are drawn per segment, spreading k + 1 px and shading through shadeColors. Strands from
         // k 4 up may bend at a random point 256 + randomInt(512) 1024ths along. Strands of the
         // first segment end exactly on point 1, and node images are drawn centred on points 1 and
         // 2.
         if (this.gameState == 6) {
            int i;
            for(i = 0; i < 3; ++i) {
               this.projDx = this.ballTrail[i][0] - this.cameraPixelX;
               this.projDy = this.ballTrail[i][1] - this.cameraPixelY;
               this.lightningPoints[i][1] = this.cameraScreenY + ((this.projDx + this.projDy) * 8 >> 10) - 11;
               this.lightningPoints[i][0] = this.cameraScreenX + ((this.projDx - this.projDy) * 16 >> 10) + 14;
            }

            for(i = 0; i < 3; ++i) {
               if (i < 2) {
                  for(int k = 0; k < 12; ++k) {
                     graphics.setColor(this.shadeColors[k >> 1]);
                     int spread = k + 1;
                     int startDx = -spread + this.randomInt(spread << 1);
                     int startDy = -spread + this.randomInt(spread << 1);
                     int endDx = -spread + this.randomInt(spread << 1);
                     int endDy = -spread + this.randomInt(spread << 1);
                     if (i == 0) {
                        endDx = 0;
                        endDy = 0;
                     }

                     if (this.randomInt(k + 1) > 3) {
                        int segX = this.lightningPoints[i + 1][0] - this.lightningPoints[i][0];
                        int segY = this.lightningPoints[i + 1][1] - this.lightningPoints[i][1];
                        int along = 256 + this.randomInt(512);
                        int midX = (segX * along >> 10) + (-(spread << 1) + this.randomInt(spread << 2));
                        int midY = (segY * along >> 10) + (-(spread << 1) + this.randomInt(spread << 2));
                        graphics.drawLine(this.lightningPoints[i][0] + startDx, this.lightningPoints[i][1] + startDy, this.lightningPoints[i][0] + midX, this.lightningPoints[i][1] + midY);
                        graphics.drawLine(this.lightningPoints[i][0] + midX, this.lightningPoints[i][1] + midY, this.lightningPoints[i + 1][0] + endDx, this.lightningPoints[i + 1][1] + endDy);
                     } else {
                        graphics.drawLine(this.lightningPoints[i][0] + startDx, this.lightningPoints[i][1] + startDy, this.lightningPoints[i + 1][0] + endDx, this.lightningPoints[i + 1][1] + endDy);
                     }
                  }
               }

               if (i > 0) {
                  graphics.drawImage(this.lightningImages[this.lightningFrame], this.lightningPoints[i][0], this.lightningPoints[i][1], 3);
               }
            }

            graphics.setColor(0);
         }

         if (this.topRowDone) {
            // Wall images repeat diagonally, 64 px left and 32 down per step, until off screen
            // or past row 40.
            while(this.topRowX > -96 && this.bannerStep < 40 && this.topRowY < 320) {
               graphics.fillRect(this.topRowX, this.topRowY + 90, 64, 230 - this.topRowY);
               graphics.drawImage(this.wall3Image, this.topRowX, this.topRowY, 20);
               this.topRowX -= 64;
               this.topRowY += 32;
               this.bannerStep += 4;
            }
         }

         if (this.bottomRowDone) {
            // The other wall row repeats 64 px right and 32 down, up to column 20.
            while(this.bottomRowX < 240 && this.bottomRowStep < 20) {
               graphics.fillRect(this.bottomRowX, this.bottomRowY + 110, 96, 210 - this.bottomRowY);
               graphics.drawImage(this.wall4Image, this.bottomRowX, this.bottomRowY, 20);
               this.bottomRowX += 64;
               this.bottomRowY += 32;
               this.bottomRowStep += 4;
            }
         }

         // arrow at the screen edge pointing to an off-screen player
         if (this.showArrow) {
            // col is where the line from the screen centre (120, 160) along the arrow direction
            // meets x 0. The branches choose the edge it leaves by: left at y col, right at
            // 240*arrowDy/arrowDx + col, top at x -col*arrowDx/arrowDy (below the score bar),
            // bottom at (320 - col)*arrowDx/arrowDy.
            this.col = 160 - this.arrowDy * 120 / this.arrowDx;
            if (this.arrowDx < 0) {
               if (this.arrowDy < 0) {
                  if (this.col >= 0) {
                     graphics.drawImage(this.arrowImages[2], 0, this.col - 4, 20);
                  } else {
                     graphics.drawImage(this.arrowImages[0], -this.col * this.arrowDx / this.arrowDy - 4, this.scoreBarImage.getHeight(), 20);
                  }
               } else if (this.col <= 320) {
                  graphics.drawImage(this.arrowImages[2], 0, this.col - 4, 20);
               } else {
                  graphics.drawImage(this.arrowImages[1], (320 - this.col) * this.arrowDx / this.arrowDy - 4, 315, 20);
               }
            } else if (this.arrowDy < 0) {
               if (this.col >= 320) {
                  graphics.drawImage(this.arrowImages[0], -this.col * this.arrowDx / this.arrowDy - 4, this.scoreBarImage.getHeight(), 20);
               } else {
                  graphics.drawImage(this.arrowImages[3], 235, 240 * this.arrowDy / this.arrowDx + this.col - 4, 20);
               }
            } else if (this.col >= 0) {
               graphics.drawImage(this.arrowImages[3], 235, 240 * this.arrowDy / this.arrowDx + this.col - 4, 20);
            } else {
               graphics.drawImage(this.arrowImages[1], (320 - this.col) * this.arrowDx / this.arrowDy - 4, 315, 20);
            }
         }

         // Charge bar: a 12 px strip at the right edge whose fill rises with chargeLevel, 317 px
         // at 768.
         if (this.chargeLevel > -1) {
            graphics.setColor(0);
            graphics.fillRect(228, 0, 12, 320);
            graphics.setColor(16711935);
            this.bannerStep = 319 - this.chargeLevel * 318 / 768;
            graphics.fillRect(229, this.bannerStep, 10, 318 - this.bannerStep);
         }

         graphics.drawImage(this.scoreBarImage, this.scoreBarX, 0, 20);
         if (!this.blinkOn) {
            // Clock view: two minute digits, the separator, two second digits, shifted by
            // scoreBarOffset.
            this.scoreX = this.scoreBarOffset + (120 - (this.digitWidth << 1) - (this.separatorHalfWidth >> 1));

            for(this.col = 0; this.col < 2; ++this.col) {
               graphics.drawImage(this.digitImages[this.clockDigits[this.col]], this.scoreX, this.digitY, 20);
               this.scoreX += this.digitWidth;
            }

            graphics.drawImage(this.separatorImage, this.scoreX, this.digitY, 20);
            this.scoreX += this.separatorHalfWidth + 2;

            for(this.col = 2; this.col < 4; ++this.col) {
               graphics.drawImage(this.digitImages[this.clockDigits[this.col]], this.scoreX, this.digitY, 20);
               this.scoreX += this.digitWidth;
            }
         } else if (this.blinkOn) {
            // Score view: home badge, home goals with a leading zero hidden, separator, away
            // goals, away badge.
            this.scoreX = 120 - (this.separatorHalfWidth >> 1) - (this.digitWidth << 1) - this.sbsImages[0].getWidth() - 1;
            graphics.drawImage(this.sbsImages[0], this.scoreX, this.digitY, 20);
            this.scoreX += this.sbsImages[0].getWidth() + 1;

            for(this.col = 0; this.col < 2; ++this.col) {
               if (this.col == 1 || this.scoreDigits[this.col] > 0) {
                  graphics.drawImage(this.digitImages[this.scoreDigits[this.col]], this.scoreX, this.digitY, 20);
               }

               this.scoreX += this.digitWidth;
            }

            graphics.drawImage(this.separatorImage, this.scoreX, this.digitY, 20);
            this.scoreX += this.separatorHalfWidth + 2;
            // With no away tens digit the units are drawn first and x still advances two columns,
            // so the away badge keeps its place.
            if (this.scoreDigits[2] == 0) {
               graphics.drawImage(this.digitImages[this.scoreDigits[3]], this.scoreX, this.digitY, 20);
               this.scoreX += this.digitWidth + this.digitWidth;
            } else {
               graphics.drawImage(this.digitImages[this.scoreDigits[2]], this.scoreX, this.digitY, 20);
               this.scoreX += this.digitWidth;
               graphics.drawImage(this.digitImages[this.scoreDigits[3]], this.scoreX, this.digitY, 20);
               this.scoreX += this.digitWidth;
            }

            ++this.scoreX;
            graphics.drawImage(this.sbsImages[1], this.scoreX, this.digitY, 20);
         }

         // The pause banner takes precedence over state banners.
         if (this.menuOpen) {
            this.drawBanner(texts[0], 120, 160, graphics);
         } else if (this.showingBanner) {
            if (this.gameState == 19) {
               this.drawBanner(this.bannerText, 120, (textHeight(this.bannerText) >> 1) + 6, graphics);
               // Goal banner, stateTimer counting down from 3584: in the first 512 ticks (col 0 to
               // 512) the scores and separator slide from their start to their end positions; from
               // 3072 to 512 the score line stands still; in the last 512 they slide back out. At
               // stateTimer 3328 col is 256 and the home score is halfway.
               if (this.stateTimer < 512) {
                  this.col = 512 - this.stateTimer;
                  if (this.col > 3072) {
                     this.col = 3072;
                  }

                  this.drawBanner(this.homeText, this.scoreBarLayout[1] + -this.scoreBarLayout[2] * this.col / 512, 160, graphics);
                  this.drawBanner(this.awayText, this.scoreBarLayout[4] + -this.scoreBarLayout[5] * this.col / 512, 160, graphics);
                  this.drawBanner(texts[6], 120, this.scoreBarLayout[7] + -this.scoreBarLayout[8] * this.col / 512, graphics);
               } else if (this.stateTimer > 3072) {
                  this.col = 3584 - this.stateTimer;
                  if (this.col > 3584) {
                     this.col = 3584;
                  }

                  this.drawBanner(this.homeText, this.scoreBarLayout[0] + this.scoreBarLayout[2] * this.col / 512, 160, graphics);
                  this.drawBanner(this.awayText, this.scoreBarLayout[3] + this.scoreBarLayout[5] * this.col / 512, 160, graphics);
                  this.drawBanner(texts[6], 120, this.scoreBarLayout[6] + this.scoreBarLayout[8] * this.col / 512, graphics);
               } else {
                  this.drawBanner(this.scoreLine, 120, 160, graphics);
               }
            } else if (this.gameState == 20) {
               // Intro, same timing: the team names slide in from the edges, stand either side of
               // the versus image inside a double rounded box, and slide out.
               if (this.stateTimer < 512) {
                  this.col = 512 - this.stateTimer;
                  if (this.col > 3072) {
                     this.col = 3072;
                  }

                  this.drawText(graphics, this.homeText, BaseCanvas.shared.glyphImages, 5 + (textWidth(this.homeText) >> 1) + (240 + (textHeight(this.homeText) >> 1) - (5 + (textWidth(this.homeText) >> 1))) * this.col / 512, 160 - this.versusImage.getHeight() / 2 - (textHeight(this.homeText) >> 1), 17);
                  this.drawText(graphics, this.awayText, BaseCanvas.shared.glyphImages, 235 - (textWidth(this.awayText) >> 1) + (-(textWidth(this.awayText) >> 1) - 235 - (textWidth(this.awayText) >> 1)) * this.col / 512, 160 + this.versusImage.getHeight() / 2, 17);
               } else if (this.stateTimer > 3072) {
                  this.col = 3584 - this.stateTimer;
                  if (this.col > 3584) {
                     this.col = 3584;
                  }

                  this.drawText(graphics, this.homeText, BaseCanvas.shared.glyphImages, (5 + (textWidth(this.homeText) >> 1) + textWidth(this.homeText)) * this.col / 512 - textWidth(this.homeText), 160 - this.versusImage.getHeight() / 2 - (textHeight(this.homeText) >> 1), 17);
                  this.drawText(graphics, this.awayText, BaseCanvas.shared.glyphImages, 240 + (textWidth(this.awayText) >> 1) + (235 - (textWidth(this.awayText) >> 1) - (240 + (textWidth(this.awayText) >> 1))) * this.col / 512, 160 + this.versusImage.getHeight() / 2, 17);
               } else {
                  fillRoundBox(3, 157 - this.versusImage.getHeight() / 2 - (textHeight(this.homeText) >> 1), 234, 163 + this.versusImage.getHeight() / 2 + textHeight(this.awayText) - (157 - this.versusImage.getHeight() / 2 - (textHeight(this.homeText) >> 1)), 16777215, graphics);
                  fillRoundBox(4, 158 - this.versusImage.getHeight() / 2 - (textHeight(this.homeText) >> 1), 232, 162 + this.versusImage.getHeight() / 2 + textHeight(this.awayText) - (158 - this.versusImage.getHeight() / 2 - (textHeight(this.homeText) >> 1)), 16711680, graphics);
                  this.drawText(graphics, this.homeText, BaseCanvas.shared.glyphImages, 5 + (textWidth(this.homeText) >> 1), 160 - this.versusImage.getHeight() / 2 - (textHeight(this.homeText) >> 1), 17);
                  this.drawText(graphics, this.awayText, BaseCanvas.shared.glyphImages, 235 - (textWidth(this.awayText) >> 1), 160 + this.versusImage.getHeight() / 2, 17);
                  graphics.drawImage(this.versusImage, 120 - this.versusImage.getWidth() / 2, 160 - this.versusImage.getHeight() / 2, 20);
               }
            } else {
               this.drawBanner(this.bannerText, 120, 160, graphics);
            }
         }

         if (this.optionsTimer > 0) {
            // The hint sits on the bottom edge, and during its last 4096 ticks slides down out of
            // view.
            this.optionsY = 320 - this.optionsImage.getHeight();
            if (this.optionsTimer < 4096) {
               this.optionsY += this.optionsImage.getHeight() - this.optionsTimer * this.optionsImage.getHeight() / 4096;
            }

            graphics.drawImage(this.optionsImage, this.optionsX, this.optionsY, 20);
         }
      }

   }

   /**
    * Fills a rounded rectangle with 12 px corner arcs in the given colour.
    */
   private static void fillRoundBox(int x, int y, int width, int height, int color, Graphics graphics) {
      graphics.setColor(color);
      graphics.fillRoundRect(x, y, width, height, 12, 12);
   }

   /**
    * Draws text centred at x with its middle at y, on an outer box 3 px larger and an inner box 2
    * px larger in a second colour.
    */
   private void drawBanner(String text, int x, int y, Graphics graphics) {
      fillRoundBox(x - (textWidth(text) >> 1) - 3, y - (textHeight(text) >> 1) - 3, textWidth(text) + 6, textHeight(text) + 6, 16777215, graphics);
      fillRoundBox(x - (textWidth(text) >> 1) - 2, y - (textHeight(text) >> 1) - 2, textWidth(text) + 4, textHeight(text) + 4, 16711680, graphics);
      this.drawText(graphics, text, BaseCanvas.shared.glyphImages, x, y - (textHeight(text) >> 1), 17);
   }

   // a null graphics advances the game by one frame, otherwise the frame is drawn
   private synchronized void tick(Graphics graphics) {
      // tick is synchronized, so a step from run never overlaps paint drawing the same state.
      if (graphics == null) {
         this.updateGame();
         // anyKeyPressed only covers keys pressed since the previous step.
         this.anyKeyPressed = false;
         return;
      }

      this.paintGame(graphics);
   }

   /**
    * Game loop for the game screen: the elapsed time is capped at 100 ms so a stall does not
    * produce a huge step, then converted to 1/1024 s (100 ms gives 102). After each step it
    * requests a repaint and sleeps in 16 ms slices until paint clears repaintPending or running
    * goes false.
    */
   public final void run() {
      if (this.screenMode != 2) {
         super.run();
         return;
      }

      this.lastTimeMillis = System.currentTimeMillis();

      while(this.running) {
         this.elapsedMillis = (int)(System.currentTimeMillis() - this.lastTimeMillis);
         if (this.elapsedMillis > 100) {
            this.elapsedMillis = 100;
         }

         this.frameDeltaMillis = (this.elapsedMillis << 10) / 1000;
         this.lastTimeMillis = System.currentTimeMillis();
         this.tick(null);
         if (this.running) {
            this.repaintPending = true;
            this.repaint();

            try {
               while(this.repaintPending && this.running) {
                  Thread.sleep(16L);
               }
            } catch (InterruptedException e) {
            }
         }
      }

   }

   /**
    * A loose ball is moved one step and the camera centres on it. A held ball is placed at the
    * carrier's kickOffsets, clamped to the ball bounds, and the camera centres 1024 to +x of the
    * carrier.
    */
   private void updateCamera() {
      if (this.ballCarrier == null) {
         this.moveBallStep(this.frameDeltaMillis);
         this.setCamera(this.ballX, this.ballY);
         return;
      }

      this.ballX = this.ballCarrier[0] + this.kickOffsetsX[this.ballCarrier[4]];
      this.ballY = this.ballCarrier[1] + this.kickOffsetsY[this.ballCarrier[4]];
      if (this.ballX < 0) {
         this.ballX = 0;
      } else if (this.ballX > 20187) {
         this.ballX = 20187;
      }

      if (this.ballY < 0) {
         this.ballY = 0;
      } else if (this.ballY > 40667) {
         this.ballY = 40667;
      }

      this.setCamera(this.ballCarrier[0] + 1024, this.ballCarrier[1]);
   }

   /**
    * Clamps the focus point, then splits (x - 14592, y - 6912) into whole tiles and a 0-1023
    * remainder; the projected remainder is subtracted so the focus lands at a fixed screen point.
    * For (10240, 20480): tiles (-6, 13), remainders (768, 256), screen corner (-24, -8).
    */
   private void setCamera(int x, int y) {
      if (y > 37349) {
         y = 37349;
      }

      if (x > 17920) {
         x = 17920;
      }

      if (y < -4096) {
         y = -4096;
      }

      if (x < -4096) {
         x = -4096;
      }

      this.cameraOffsetX = x - 14592;
      this.cameraOffsetY = y - 6912;
      this.cameraTileX = (this.cameraOffsetX >> 10) - 1;
      this.cameraTileY = this.cameraOffsetY >> 10;
      this.cameraOffsetX &= 1023;
      this.cameraOffsetY &= 1023;
      this.cameraScreenX = -((this.cameraOffsetX - this.cameraOffsetY) * 16 >> 10) - 16;
      this.cameraScreenY = -((this.cameraOffsetY + this.cameraOffsetX) * 8 >> 10);
   }

   /**
    * Counts a goal when the ball, or a carrier, reaches an end line between x 6656 and 13824
    * during play or state 6, unless a pass is flying. The y 0 end goes to the side facing 0 and
    * the far end to the side facing 4. The goal banner (state 19) follows.
    */
   private void checkGoal(int x, int y, boolean inFlight) {
      if ((this.gameState == 0 || this.gameState == 6) && !inFlight && x > 6656 && x < 13824) {
         if (y < 20480) {
            if (this.teamStats[0][0] == 0) {
               ++this.teamStats[0][2];
               this.lastScoringSide = 0;
            } else {
               ++this.teamStats[1][2];
               this.lastScoringSide = 1;
            }
         } else if (this.teamStats[0][0] == 4) {
            ++this.teamStats[0][2];
            this.lastScoringSide = 0;
         } else {
            ++this.teamStats[1][2];
            this.lastScoringSide = 1;
         }

         // For the human side a type 0 or type 2 goal adds 500.
         if (this.lastScoringSide == this.humanSide) {
            if (this.kickState == 0 || this.kickState == 2) {
               this.pointsArray[2] += 500;
            }

            // Time bonus: the first goal adds elapsed/64, e.g. 1000 at 64000 ticks. Later goals
            // add the gap/64 plus gap × (goals - 1)/32, so a second goal 32000 ticks later adds
            // 500 + 1000.
            int elapsed = this.halfNumber * 184320 + this.halfTimeMs;
            if (this.pointsArray[3] == 0) {
               this.pointsArray[3] = elapsed;
               this.pointsArray[0] = elapsed * 512 >> 10 >> 5;
            } else {
               int timeBonus = (elapsed - this.pointsArray[3]) * 512 >> 10 >> 5;
               this.pointsArray[0] += timeBonus;
               int goalBonus = (elapsed - this.pointsArray[3]) * (this.teamStats[this.humanSide][2] - 1) >> 5;
               this.pointsArray[0] += goalBonus;
               this.pointsArray[3] = elapsed;
            }
         }

         this.setGameState(19);
      }

   }

   /**
    * Advances the ball by delta ticks. A side wall bounces it back with 819/1024 (about 80 %) of
    * its speed. An end line also runs the goal check in checkGoal. Every bounce drops the
    * kick type to plain (4) and re-measures the speed for friction.
    */
   private void moveBallStep(int delta) {
      this.ballX += this.ballVelX * delta >> 10;
      this.ballY += this.ballVelY * delta >> 10;
      if (this.ballX < 0) {
         this.ballX = 0;
         this.ballVelX = -(this.ballVelX * 819) >> 10;
         this.kickState = 4;
         this.updateBallSpeed();
         this.playSound(this.midiPlayers[8]);
      } else if (this.ballX > 20187) {
         this.ballX = 20187;
         this.ballVelX = -(this.ballVelX * 819) >> 10;
         this.kickState = 4;
         this.updateBallSpeed();
         this.playSound(this.midiPlayers[8]);
      }

      // An end-line bounce also runs the goal check, with the flight flag so a pass does not
      // score.
      if (this.ballY < 0) {
         this.ballY = 0;
         this.ballVelY = -(this.ballVelY * 819) >> 10;
         this.checkGoal(this.ballX, this.ballY, this.passInFlight);
         this.kickState = 4;
         this.updateBallSpeed();
         if (this.gameState == 0) {
            this.playSound(this.midiPlayers[8]);
         }
      } else if (this.ballY > 40667) {
         this.ballY = 40667;
         this.ballVelY = -(this.ballVelY * 819) >> 10;
         this.checkGoal(this.ballX, this.ballY, this.passInFlight);
         this.kickState = 4;
         this.updateBallSpeed();
         if (this.gameState == 0) {
            this.playSound(this.midiPlayers[8]);
         }
      }

      // In state 6 the ball keeps its speed: no friction and no pass handling.
      if (this.gameState != 6) {
         if (!this.passInFlight) {
            int friction;
            // Friction lowers speed by 3840 per second and scales both components by the same
            // ratio: speed 7680 over a 102-tick step loses 382, leaving 7298/7680 of the velocity.
            if ((friction = 3840 * delta >> 10) >= this.ballRollLeft) {
               this.ballVelX = 0;
               this.ballVelY = 0;
            } else {
               this.ballVelX = this.ballVelX * (this.ballRollLeft - friction) / this.ballRollLeft;
               this.ballVelY = this.ballVelY * (this.ballRollLeft - friction) / this.ballRollLeft;
               this.ballRollLeft -= friction;
            }

            return;
         }

         // A pass that runs out of time lands at the receiver even if the ball had not reached it,
         // and extends passStreak; if someone already holds the ball only the flag clears.
         this.passTimer -= this.frameDeltaMillis;
         if (this.passTimer < 0) {
            if (this.ballCarrier == null) {
               this.ballCarrier = this.passTarget;
               this.ballX = this.ballCarrier[0];
               this.ballY = this.ballCarrier[1];
               this.ballCarrier[5] = 1024 + this.randomInt(2048);
               this.passInFlight = false;
               this.ballVelX = 0;
               this.ballVelY = 0;
               if (this.passStreak < 5) {
                  ++this.passStreak;
                  if (this.ballCarrier[11] == this.humanSide) {
                     this.pointsArray[2] += this.passStreak * 50;
                  }
               }
            } else {
               this.passInFlight = false;
            }
         }
      }

   }

   /**
    * Switches the state and resets shared values: passStreak, stateTimer to 3072, the skip pause,
    * the charge, and except for state 6 the kick type and kicking sides. The frozen player is
    * cleared for every state but play. Then each state's own set-up runs.
    */
   private void setGameState(int state) {
      // Leaving state 6 stands the kicking side down, resetting their frames, velocities and
      // timers.
      if (this.gameState == 6 && state != 6) {
         for(int i = 0; i < 5; ++i) {
            this.playerRefs[this.kickingTeam][i][2] = 0;
            this.playerRefs[this.kickingTeam][i][8] = 0;
            this.playerRefs[this.kickingTeam][i][9] = 0;
            this.playerRefs[this.kickingTeam][i][5] = 0;
         }
      }

      this.passStreak = 0;
      this.stateTimer = 3072;
      this.previousState = this.gameState;
      this.gameState = state;
      this.anyKeyPressed = false;
      // isSkipPressed ignores keys for the first 256 ticks of each state.
      this.pauseTimer = 256;
      this.chargeLevel = -1;
      if (this.gameState != 6) {
         this.kickingTeam = -1;
         this.kickingOther = -1;
         if (this.gameState != 0) {
            this.tackledPlayer = null;
            this.tackleTimer = -1;
         }

         this.kickState = 4;
         // States above 14 show banner text texts[state - 14].
         if (this.gameState > 14) {
            this.bannerText = texts[this.gameState - 14];
            this.showingBanner = true;
            // The kick-off and half-time banners refresh each side's own goal line: a side facing
            // 0 defends y 39936.
            if (this.gameState == 15 || this.gameState == 16) {
               for(int i = 0; i < 2; ++i) {
                  if (this.teamStats[i][0] == 0) {
                     this.teamStats[i][6] = 39936;
                  } else {
                     this.teamStats[i][6] = 0;
                  }
               }
            }

            // The goal banner plays music by who scored, builds the score texts, starts at 3584,
            // and gives the next kick-off to the conceding side.
            if (this.gameState == 19) {
               if (this.lastScoringSide == this.humanSide) {
                  this.playSound(this.midiPlayers[1]);
                  this.vibrate(100, 300);
               } else {
                  this.playSound(this.midiPlayers[0]);
               }

               this.homeText = toGlyphText("" + this.teamStats[0][2], BaseCanvas.shared.glyphNames);
               this.awayText = toGlyphText("" + this.teamStats[1][2], BaseCanvas.shared.glyphNames);
               this.scoreLine = this.homeText + texts[6] + this.awayText;
               this.stateTimer = 3584;
               if (this.lastScoringSide == 0) {
                  this.kickSide = 1;
               } else {
                  this.kickSide = 0;
               }
            } else if (this.gameState == 20) {
               // The intro puts players in kick-off formation and shows both team names.
               this.setFormationTargets(10094, 20334);
               this.stateTimer = 3584;
               this.homeText = wrapText(BaseCanvas.shared.teamNames[this.teamStats[0][7]], 180);
               this.awayText = wrapText(BaseCanvas.shared.teamNames[this.teamStats[1][7]], 180);
            }
         } else {
            if (this.gameState == 5) {
               this.stateTimer = 0;
            } else if (this.gameState == 0) {
               this.kickCooldown = -1;
            } else if (this.gameState == 7) {
               this.stateTimer = 0;
               this.celebratingSide = this.lastScoringSide;
               this.bobFrame = 0;
            } else if (state == 12) {
               this.stateTimer = 0;
               writeDigits(0, this.bannerDigits[1]);
               this.subtitleText = null;
            }

            this.showingBanner = false;
         }

      } else {
         // Entering state 6 fires the ball from the carrier at 14336 in its facing, so
         // ballCarrier must be set. The trail starts collapsed on the ball.
         this.setBallVelocity(this.directionVectors[this.ballCarrier[4]][0] * 14336 >> 10, this.directionVectors[this.ballCarrier[4]][1] * 14336 >> 10);
         this.teamStats[this.ballCarrier[11]][1] = 3;
         this.ballCarrier = null;
         this.passInFlight = false;
         this.updateBallSpeed();
         this.stateTimer = 0;
         this.ballReturnTimer = 0;

         for(int i = 0; i < 3; ++i) {
            this.ballTrail[i][0] = this.ballX;
            this.ballTrail[i][1] = this.ballY;
         }

         this.chargeLevel = -1;
         // The lightning shot scores 40 when the human side fired it.
         if (this.kickingTeam == this.humanSide) {
            this.pointsArray[2] += 40;
         }

         this.vibrate(100, 300);
         this.playSound(this.midiPlayers[2]);
      }
   }

   // fixed-point square root (10 fractional bits), Newton iteration
   private static int isqrt(int n) {
      if (n == 0) {
         return 0;
      } else {
         // The result is about the square root of n × 1024; for n 4096 the guesses run 2560, 2099,
         // 2048 and then repeat, returning 2048.
         int lastGuess = 0;
         int guess = n + 1024 >> 1;

         for(int i = 0; i < 10 && lastGuess != guess; ++i) {
            lastGuess = guess;
            guess = guess + (n << 10) / guess >> 1;
         }

         return guess;
      }
   }

   /**
    * Kicks to target and, unless the kick became a lob (kickState 3, state 5), makes target its
    * side's selected player waiting for the ball (mode 2). A null target does nothing.
    */
   private void passBall(int[] target, int side) {
      if (target == null) {
         return;
      } else {
         this.kickBall(target);
         if (this.kickState != 3) {
            this.selectedPlayers[side] = target;
            this.teamStats[side][1] = 2;
         }

      }
   }

   private void kickBall(int[] target) {
      // A type 3 kick is a lob: state 5 carries the ball, and the human side scores 40 for a lob
      // to its own player.
      if (this.kickState == 3) {
         this.setGameState(5);
         this.passTarget = target;
         if (this.passTarget[11] == this.humanSide) {
            this.pointsArray[2] += 40;
         }

         this.playSound(this.midiPlayers[5]);
      } else {
         this.kickState = 4;
         int dx = target[0] - this.ballCarrier[0];
         int dy = target[1] - this.ballCarrier[1];
         // Distance in fixed point through isqrt of the halved-precision squares: an offset (3072,
         // 4096) gives 5120.
         int magnitude = isqrt((dx * dx >> 10) + (dy * dy >> 10));
         int speed;
         // Flight speed is the distance over 1.5 s, at least 5000. Passes of 7500 or more take
         // 1536 ticks; the 5120 pass uses 5000 and takes 1048 ticks, with velocity (3001, 4002).
         if ((speed = (magnitude << 10) / 1536) < 5000) {
            speed = 5000;
         }

         int frames;
         if ((frames = (magnitude << 10) / speed) == 0) {
            this.setBallVelocity(dx, dy);
         } else {
            this.setBallVelocity((dx << 10) / frames, (dy << 10) / frames);
         }

         // The receiver stops so the ball can reach it, and the passer cannot recollect it for
         // 1024 ticks.
         target[8] = 0;
         target[9] = 0;
         this.passInFlight = true;
         this.prevTimer = 1024;
         this.lastCarrier = this.ballCarrier;
         this.ballCarrier = null;
         this.passTimer = frames;
         this.passTarget = target;
      }

   }

   /**
    * Stores the ball's speed magnitude: velocity (3072, 4096) gives 5120.
    */
   private void updateBallSpeed() {
      this.ballRollLeft = isqrt((this.ballVelX * this.ballVelX >> 10) + (this.ballVelY * this.ballVelY >> 10));
   }

   /**
    * Gives the ball to target on side side, stopping it first. A slot 0 target starts a slot-0
    * restart; otherwise side takes possession (mode 0), other is locked out for 512 ticks, and
    * when a computer side wins it fire is blocked for 256 ticks.
    */
   private void switchControl(int side, int other, int[] target) {
      this.setBallVelocity(0, 0);
      this.ballRollLeft = 0;
      if (target[10] == 0) {
         if (this.selectedPlayers[other] != null) {
            this.selectedPlayers[other][5] = 0;
            this.selectedPlayers[other] = null;
         }

         this.targetPlayer = target;
         this.selectedPlayers[side] = null;
         this.setupKickOff(side, other);
      } else {
         if (side != this.humanSide) {
            this.kickCooldown = 256;
         }

         this.teamStats[side][1] = 0;
         this.teamStats[other][3] = 512;
         this.teamStats[other][1] = 5;
         this.ballCarrier = target;
         this.ballCarrier[12] = 0;
         this.ballCarrier[5] = 0;
      }

      this.chargeLevel = -1;
   }

   /**
    * Chooses a chaser among slots 1-4, skipping the frozen one, and sets mode 3. A nearer player
    * replaces the current pick outright when the current squared distance is at least twice its
    * own; otherwise it must also be on its own goal's side of the ball. With 8000000 against
    * 5000000 the ratio is 1, so the positional test decides. Slot 0 is never chosen.
    */
   private void selectNearestPlayer(int side) {
      this.teamStats[side][1] = 3;
      int nearest = 1;
      if (this.playerRefs[side][1] == this.tackledPlayer) {
         ++nearest;
      }

      int dx = this.ballX - this.playerRefs[side][nearest][0];
      int dy = this.ballY - this.playerRefs[side][nearest][1];
      int distSq = dx * dx + dy * dy;

      for(int i = nearest + 1; i < 5; ++i) {
         if (this.playerRefs[side][i] != this.tackledPlayer) {
            int dxi = this.ballX - this.playerRefs[side][i][0];
            int dyi = this.ballY - this.playerRefs[side][i][1];
            int distSqi = dxi * dxi + dyi * dyi;
            if (distSq > distSqi) {
               // The distSqi > 0 test keeps a player exactly on the ball from dividing by zero; it
               // falls to the positional test.
               if (distSqi > 0 && distSq / distSqi >= 2) {
                  nearest = i;
                  distSq = distSqi;
               } else if (this.teamStats[side][0] == 0) {
                  if (this.playerRefs[side][i][1] >= this.ballY) {
                     nearest = i;
                     distSq = distSqi;
                  }
               } else if (this.playerRefs[side][i][1] <= this.ballY) {
                  nearest = i;
                  distSq = distSqi;
               }
            }
         }
      }

      this.teamStats[side][4] = 0;
      this.selectedPlayers[side] = this.playerRefs[side][nearest];
   }

   /**
    * Sets up a slot-0 restart: side forms up at depth 30720 and other at 20480, slot 0 holds the
    * ball in place facing forward, and state 4 begins. The human side's default receiver is slot
    * 1.
    */
   private void setupKickOff(int side, int other) {
      if (this.humanSide == -1) {
         this.steerSideTo(this.leftOffsets, side, 30720);
         this.steerSideTo(this.leftOffsets, other, 20480);
      } else if (this.humanSide == side) {
         this.steerSideTo(this.rightOffsets, side, 30720);
         this.steerSideTo(this.leftOffsets, other, 20480);
      } else {
         this.steerSideTo(this.leftOffsets, side, 30720);
         this.steerSideTo(this.rightOffsets, other, 20480);
      }

      this.stateTimer = 512;
      this.teamStats[0][1] = -1;
      this.teamStats[1][1] = -1;
      this.ballCarrier = this.playerRefs[side][0];
      this.selectedPlayers[side] = this.ballCarrier;
      this.selectedPlayers[other] = null;
      this.ballX = this.ballCarrier[0];
      this.ballY = this.ballCarrier[1];
      this.ballCarrier[8] = 0;
      this.ballCarrier[9] = 0;
      this.ballCarrier[4] = this.teamStats[side][0];
      this.ballCarrier[6] = this.ballCarrier[0];
      this.ballCarrier[7] = this.ballCarrier[1];
      this.possessionSide = side;
      this.targetPlayer = null;
      if (side == this.humanSide) {
         this.nearestPlayer = this.playerRefs[side][1];
      }

      this.setGameState(4);
   }

   /**
    * Maps a velocity to facing 0-7 using the ratio vy/vx in 1/1024 with thresholds 512 and 2048;
    * zero velocity keeps the current facing. For (100, -300) the ratio is -3072, past -2048,
    * giving 0.
    */
   private static int directionIndex(int vx, int vy, int current) {
      if (vx == 0) {
         if (vy == 0) {
            return current;
         } else {
            return vy > 0 ? 4 : 0;
         }
      } else if (vy == 0) {
         return vx > 0 ? 2 : 6;
      } else {
         int ratio = (vy << 10) / vx;
         if (vy < 0) {
            if (vx < 0) {
               if (ratio < 512) {
                  return 6;
               } else {
                  return ratio > 2048 ? 0 : 7;
               }
            } else if (ratio > -512) {
               return 2;
            } else {
               return ratio < -2048 ? 0 : 1;
            }
         } else if (vx < 0) {
            if (ratio > -512) {
               return 6;
            } else {
               return ratio < -2048 ? 4 : 5;
            }
         } else if (ratio < 512) {
            return 2;
         } else {
            return ratio > 2048 ? 4 : 3;
         }
      }
   }

   /**
    * Returns 0 for a max of 0 without calling random, which lets callers pass a count that may
    * still be zero, such as a fresh [12].
    */
   public final int randomInt(int max) {
      return max == 0 ? 0 : super.random(max);
   }

   private void updateClock() {
      this.halfTimeMs += this.frameDeltaMillis;
      if (this.halfTimeMs >= 184320) {
         this.halfTimeMs = 0;
         ++this.halfNumber;

         // At half time the ends swap and the side other than startSide kicks off. After the
         // first half comes the half-time banner (16). After the second comes the result bonus
         // (10000 win, 5000 draw, 0 loss) and the final banner (17).
         for(int i = 0; i < 2; ++i) {
            if (this.teamStats[i][0] == 0) {
               this.teamStats[i][0] = 4;
            } else {
               this.teamStats[i][0] = 0;
            }
         }

         this.lastScoringSide = this.startSide;
         if (this.lastScoringSide == 0) {
            this.kickSide = 1;
         } else {
            this.kickSide = 0;
         }

         if (this.halfNumber == 1) {
            this.setGameState(16);
         } else {
            int otherSide = 0;
            if (this.humanSide == 0) {
               otherSide = 1;
            }

            if (this.humanSide == -1) {
               this.pointsArray[1] = 0;
            } else if (this.teamStats[this.humanSide][2] > this.teamStats[otherSide][2]) {
               this.pointsArray[1] = 10000;
               this.playSound(this.midiPlayers[1]);
            } else if (this.teamStats[this.humanSide][2] == this.teamStats[otherSide][2]) {
               this.pointsArray[1] = 5000;
            } else {
               this.pointsArray[1] = 0;
               this.playSound(this.midiPlayers[0]);
            }

            this.playSound(this.midiPlayers[7]);
            this.setGameState(17);
         }
      }

      // Remaining time is shown as six minutes over 368640 ticks: with 200000 left, 1200000/368640
      // gives 3 minutes and 72000000/368640 - 180 gives 15 seconds, shown as 03:15.
      int remainingMs = 368640 - (this.halfNumber * 184320 + this.halfTimeMs);
      int minutesLeft = remainingMs * 6 / 368640;
      int secondsLeft = remainingMs * 360 / 368640 - minutesLeft * 60;
      this.clockDigits[0] = (byte)(minutesLeft / 10);
      this.clockDigits[1] = (byte)(minutesLeft % 10);
      this.clockDigits[2] = (byte)(secondsLeft / 10);
      this.clockDigits[3] = (byte)(secondsLeft % 10);
   }

   /**
    * Splits each side's goals into tens and units for the score view.
    */
   private void updateScoreDigits() {
      this.scoreDigits[0] = (byte)(this.teamStats[0][2] / 10);
      this.scoreDigits[1] = (byte)(this.teamStats[0][2] % 10);
      this.scoreDigits[2] = (byte)(this.teamStats[1][2] / 10);
      this.scoreDigits[3] = (byte)(this.teamStats[1][2] % 10);
   }

   /**
    * Steps from index by delta through slots 1-4, wrapping between 1 and 4 and skipping the
    * carrier and the frozen player. From 1 with delta -1 it reaches 4, or 3 when 4 holds the ball.
    */
   private int findFreeSlot(int index, int delta, int side) {
      int newIndex = index + delta;
      if (delta < 0 && newIndex < 1) {
         newIndex = 4;
      } else if (delta > 0 && newIndex > 4) {
         newIndex = 1;
      }

      return this.playerRefs[side][newIndex] != this.ballCarrier && this.playerRefs[side][newIndex] != this.tackledPlayer ? newIndex : this.findFreeSlot(newIndex, delta, side);
   }

   /**
    * Copies five x,y pairs from formationData starting at template.
    */
   private void loadFormation(int[] offsets, int template) {
      for(int i = 0; i < 10; ++i) {
         offsets[i] = this.formationData[template + i];
      }

   }

   private void setBallVelocity(int vx, int vy) {
      this.ballVelX = vx;
      this.ballVelY = vy;
   }

   /**
    * Writes value as right-aligned decimal digits, most significant first: 1234 in six places
    * gives 0,0,1,2,3,4.
    */
   private static void writeDigits(int value, byte[] bs) {
      int exp = 10;
      bs[bs.length - 1] = (byte)(value % 10);

      for(int i = bs.length - 2; i > -1; --i) {
         bs[i] = (byte)(value / exp % 10);
         exp *= 10;
      }

   }

   /**
    * Overwrites one palette entry of a packed image; the palette starts at byte 8 with three bytes
    * per entry, as decodePng copies it.
    */
   private static void writeColor(byte[] bs, int index, int color) {
      int offset = index * 3 + 8;
      bs[offset] = (byte)(color >> 16 & 255);
      bs[offset + 1] = (byte)(color >> 8 & 255);
      bs[offset + 2] = (byte)(color & 255);
   }

   /**
    * Hides all pickups for 2048 ticks, after which updateSparks shows them again at new positions.
    */
   private void resetSparks() {
      for(int i = 0; i < 4; ++i) {
         int bi = i * 4;
         this.sparkNodes[bi + 2] = 2048;
         this.sparkNodes[bi + 3] = 0;
      }

   }

   private void randomizeSparks() {
      // Each pickup appears at 1 + randomInt(18) tiles in x and 6 + randomInt(28) in y, unless
      // randomInt(5) returns 0, in which case it stays hidden for 2048 ticks.
      for(int i = 0; i < 4; ++i) {
         int bi = i * 4;
         if (this.randomInt(5) > 0) {
            this.sparkNodes[bi + 2] = 8192;
            this.sparkNodes[bi + 0] = 1 + this.randomInt(18) << 10;
            this.sparkNodes[bi + 1] = 6 + this.randomInt(28) << 10;
            this.sparkNodes[bi + 3] = 1;
         } else {
            this.sparkNodes[bi + 2] = 2048;
            this.sparkNodes[bi + 3] = 0;
         }

         this.sparkFrame = 0;
         this.sparkTimer = 0;
      }

   }

   /**
    * Pickups cycle: shown for 8192 ticks, hidden for 256 + randomInt(6) × 128, then shown again at
    * a new random spot. The two-frame animation flips every 204 ticks.
    */
   private void updateSparks() {
      for(this.sparkIdx = 0; this.sparkIdx < 4; ++this.sparkIdx) {
         this.sparkBase = this.sparkIdx * 4;
         if (this.sparkNodes[this.sparkBase + 2] > 0) {
            this.sparkNodes[this.sparkBase + 2] -= this.frameDeltaMillis;
         } else if (this.sparkNodes[this.sparkBase + 3] == 1) {
            this.sparkNodes[this.sparkBase + 3] = 0;
            this.sparkNodes[this.sparkBase + 2] = 256 + (this.randomInt(6) << 7);
         } else {
            this.sparkNodes[this.sparkBase + 3] = 1;
            this.sparkNodes[this.sparkBase + 2] = 8192;
            this.sparkNodes[this.sparkBase + 0] = 1 + this.randomInt(18) << 10;
            this.sparkNodes[this.sparkBase + 1] = 6 + this.randomInt(28) << 10;
         }
      }

      if (this.sparkTimer > 0) {
         this.sparkTimer -= this.frameDeltaMillis;
      } else {
         this.sparkTimer = 204;
         if (this.sparkFrame == 0) {
            this.sparkFrame = 1;
         } else {
            this.sparkFrame = 0;
         }
      }

   }

   // rebuilds a palette PNG (stored, uncompressed IDAT) from the packed image format
   public static Image decodePng(byte[] data) {
      // Packed layout: bytes 2-3 width, 4-5 height, byte 6 flags (bit 7 transparency, bits 3-6 bit
      // depth, bits 0-2 colour type), byte 7 colour count, the palette from byte 8, then width
      // bytes per pixel row.
      int width = (data[2] & 255) << 8 | data[3] & 255;
      int height = (data[4] & 255) << 8 | data[5] & 255;
      int dataLen = height * width;
      // One filter byte per row is added: a 16×10 image needs 170 bytes.
      dataLen += dataLen / width;
      int numColors;
      // A colour count byte reads negative from 128 up and is shifted back into 0-255.
      if ((numColors = data[7]) < 0) {
         numColors += 256;
      }

      // Exact output size: 41 bytes up to the palette data (signature, header chunk, palette chunk
      // head), the palette and its CRC, the optional 13-byte transparency chunk, 23 bytes around
      // the image data, and the 12-byte end chunk.
      byte[] png = new byte[41 + numColors * 3 + 4 + ((data[6] & 128) > 0 ? 13 : 0) + 12 + 11 + dataLen + 12];
      // PNG file signature, then the 13-byte header chunk with width and height big-endian.
      png[0] = -119;
      png[1] = 80;
      png[2] = 78;
      png[3] = 71;
      png[4] = 13;
      png[5] = 10;
      png[6] = 26;
      png[7] = 10;
      png[8] = 0;
      png[9] = 0;
      png[10] = 0;
      png[11] = 13;
      png[12] = 73;
      png[13] = 72;
      png[14] = 68;
      png[15] = 82;
      png[16] = (byte)(width >> 24);
      png[17] = (byte)(width >> 16);
      png[18] = (byte)(width >> 8);
      png[19] = (byte)width;
      png[20] = (byte)(height >> 24);
      png[21] = (byte)(height >> 16);
      png[22] = (byte)(height >> 8);
      png[23] = (byte)height;
      png[24] = (byte)(data[6] >> 3 & 15);
      png[25] = (byte)(data[6] & 7);
      png[26] = 0;
      png[27] = 0;
      png[28] = 0;
      // Each chunk CRC covers its type and data, here bytes 12 to 28.
      int crc = crc32(png, 12, 29);
      png[29] = (byte)(crc >> 24);
      png[30] = (byte)(crc >> 16);
      png[31] = (byte)(crc >> 8);
      png[32] = (byte)crc;
      png[33] = (byte)(numColors * 3 >> 24);
      png[34] = (byte)(numColors * 3 >> 16);
      png[35] = (byte)(numColors * 3 >> 8);
      png[36] = (byte)(numColors * 3);
      png[37] = 80;
      png[38] = 76;
      png[39] = 84;
      png[40] = 69;
      // The palette bytes are copied unchanged from the packed image.
      System.arraycopy(data, 8, png, 41, numColors * 3);
      int o = 41 + numColors * 3;
      crc = crc32(png, 37, o);
      png[o++] = (byte)(crc >> 24);
      png[o++] = (byte)(crc >> 16);
      png[o++] = (byte)(crc >> 8);
      png[o++] = (byte)crc;
      int crcOff = 37 + (12 + numColors * 3);
      int o2 = 8 + numColors * 3;
      // When flagged, a one-byte transparency chunk follows; its byte stays 0, so palette entry 0
      // becomes fully transparent.
      if ((data[6] & 128) > 0) {
         png[o++] = 0;
         png[o++] = 0;
         png[o++] = 0;
         png[o++] = 1;
         png[o++] = 116;
         png[o++] = 82;
         png[o++] = 78;
         png[o++] = 83;
         ++o;
         crc = crc32(png, crcOff, o);
         png[o++] = (byte)(crc >> 24);
         png[o++] = (byte)(crc >> 16);
         png[o++] = (byte)(crc >> 8);
         png[o++] = (byte)crc;
         crcOff += 13;
      }

      // The image data chunk holds a zlib stream with one final stored block: header bytes, then
      // LEN little-endian and its ones' complement.
      png[o++] = (byte)(11 + dataLen >> 24);
      png[o++] = (byte)(11 + dataLen >> 16);
      png[o++] = (byte)(11 + dataLen >> 8);
      png[o++] = (byte)(11 + dataLen);
      png[o++] = 73;
      png[o++] = 68;
      png[o++] = 65;
      png[o++] = 84;
      png[o++] = 120;
      png[o++] = -38;
      png[o++] = 1;
      png[o++] = (byte)(dataLen & 255);
      png[o++] = (byte)(dataLen >> 8 & 255);
      png[o++] = (byte)((dataLen ^ 255) & 255);
      png[o++] = (byte)((dataLen >> 8 ^ 255) & 255);
      ++o;

      // each row is preceded by a zero filter byte
      for(int y = 0; y < height; ++y) {
         System.arraycopy(data, o2 + y * width, png, o, width);
         o += width + 1;
      }

      // After the last row o sits one byte past the data, so it steps back to end exactly after
      // the stream's contents.
      --o;
      int s1 = 1;
      int s2 = 0;

      // Adler-32 over the stored bytes, filter bytes included, as zlib requires after the block.
      for(int i = o - dataLen; i < o; ++i) {
         s1 = (s1 + (png[i] & 255)) % 65521;
         s2 = (s2 + s1) % 65521;
      }

      int adler = (s2 << 16) + s1;
      png[o++] = (byte)(adler >> 24 & 255);
      png[o++] = (byte)(adler >> 16 & 255);
      png[o++] = (byte)(adler >> 8 & 255);
      png[o++] = (byte)(adler & 255);
      // The data chunk CRC starts at its type field, crcOff, which moved past the transparency
      // chunk when one was written.
      crc = crc32(png, crcOff, o);
      png[o++] = (byte)(crc >> 24);
      png[o++] = (byte)(crc >> 16);
      png[o++] = (byte)(crc >> 8);
      png[o++] = (byte)crc;
      // End chunk: zero length, its type and its constant CRC.
      png[o++] = 0;
      png[o++] = 0;
      png[o++] = 0;
      png[o++] = 0;
      png[o++] = 73;
      png[o++] = 69;
      png[o++] = 78;
      png[o++] = 68;
      png[o++] = -82;
      png[o++] = 66;
      png[o++] = 96;
      png[o] = -126;
      return Image.createImage(png, 0, png.length);
   }

   /**
    * The CRC-32 that PNG uses, table-driven, over buf from start up to but not including end.
    */
   private static int crc32(byte[] buf, int start, int end) {
      if (crcTable == null) {
         crcTable = new long[256];

         for(int n = 0; n < 256; ++n) {
            long c = n;

            for(int k = 0; k < 8; ++k) {
               if ((c & 1L) == 1L) {
                  c = 3988292384L ^ c >> 1;
               } else {
                  c >>= 1;
               }
            }

            crcTable[n] = c;
         }
      }

      long crc = 4294967295L;

      for(int i = start; i < end; ++i) {
         crc = crcTable[(int)((crc ^ buf[i]) & 255L)] ^ crc >> 8;
      }

      return (int)(crc ^ 4294967295L);
   }

   /**
    * Loads images in three groups while moving the gauge from progressStart to progressEnd: shared
    * images once (assetsLoaded), the ball, freeze and slot-0 sprites once (extraAssetsLoaded), and
    * the team-coloured badges and outfield sprites on every call. Each group catches its own
    * exceptions, so a failure skips the rest of that group and, for the first two, leaves the flag
    * false so a later call retries.
    */
   private void loadImages(Gauge gauge, int progressStart, int progressEnd, int team0, int team1) {
      gauge.setValue(progressStart);
      System.gc();
      // Each facing gets six frames; facings 0 and 4 are widened for the extra frames.
      if (this.playerSprites == null) {
         this.playerSprites = new Image[3][8][6];
         this.playerSprites[0][0] = new Image[8];
         this.playerSprites[0][4] = new Image[8];
         this.playerSprites[1][0] = new Image[8];
         this.playerSprites[1][4] = new Image[8];
         this.playerSprites[2][0] = new Image[11];
         this.playerSprites[2][4] = new Image[11];
      }

      int progressRange = progressEnd - progressStart;
      gauge.setValue(progressStart + progressRange * 1 / 30);
      if (!this.assetsLoaded) {
         try {
            System.gc();
            this.shadowImage = Image.createImage("/shadow-object.png");
            this.overlayImages = new Image[2];
            this.overlayImages[0] = Image.createImage("/gravel-overlay-test.png");
            this.overlayImages[1] = Image.createImage("/centre-spot.png");
            this.scoreBarImage = Image.createImage("/score-bar.png");
            this.scoreBarX = (240 - this.scoreBarImage.getWidth()) / 2;
            gauge.setValue(progressStart + progressRange * 2 / 30);
            this.versusImage = Image.createImage("/Vs.png");
            gauge.setValue(progressStart + progressRange * 3 / 30);
            int i;
            this.lightningImages = new Image[4];

            for(i = 0; i < 4; ++i) {
               this.lightningImages[i] = Image.createImage("/lightning-node" + (i + 1) + ".png");
            }

            gauge.setValue(progressStart + progressRange * 4 / 30);
            this.arrowImages = new Image[4];
            this.arrowImages[0] = Image.createImage("/A_UP.png");
            this.arrowImages[1] = Image.createImage("/A_DN.png");
            this.arrowImages[2] = Image.createImage("/A_LT.png");
            this.arrowImages[3] = Image.createImage("/A_RT.png");
            this.optionsImage = Image.createImage("/Options.png");
            // The hint is left-aligned for soft key code -6 and right-aligned for -7.
            if (this.softKeyCode == -6) {
               this.optionsX = 0;
            } else if (this.softKeyCode == -7) {
               this.optionsX = 240 - this.optionsImage.getWidth();
            }

            this.selectorImage = Image.createImage("/selector.png");
            this.selectorRedImage = Image.createImage("/selector-red+white.png");
            gauge.setValue(progressStart + progressRange * 5 / 30);
            this.wall1Image = Image.createImage("/w1.png");
            this.wall2Image = Image.createImage("/w2.png");
            this.wall3Image = Image.createImage("/w3.png");
            this.wall4Image = Image.createImage("/w4.png");
            this.wall5Image = Image.createImage("/w5.png");
            this.wall6Image = Image.createImage("/w6.png");
            gauge.setValue(progressStart + progressRange * 6 / 30);

            // Even entries get wall5/wall6 and odd ones wall1/wall2, so wall and crowd images
            // alternate.
            for(i = 0; i < this.sideWallImages.length; ++i) {
               if (i % 2 == 0) {
                  this.sideWallImages[i] = this.wall5Image;
                  if (i < this.crowdImages.length) {
                     this.crowdImages[i] = this.wall6Image;
                  }
               } else {
                  this.sideWallImages[i] = this.wall1Image;
                  if (i < this.crowdImages.length) {
                     this.crowdImages[i] = this.wall2Image;
                  }
               }
            }

            this.ballShadowImage = Image.createImage("/shadow.png");
            this.goalJumpersImage = Image.createImage("/goalpostjumpers.png");
            gauge.setValue(progressStart + progressRange * 7 / 30);
            this.assetsLoaded = true;
         } catch (Exception e) {
         }
      }

      System.gc();
      gauge.setValue(progressStart + progressRange * 8 / 30);
      if (!this.extraAssetsLoaded) {
         try {
            gauge.setValue(progressStart);
            this.freezeImage = decodePng(readBytes(this.getClass().getResourceAsStream("/freeze.bsi")));
            gauge.setValue(progressStart + progressRange * 9 / 30);
            System.gc();
            // /bas.mbi holds 18 length-prefixed packed images, read as six kick types of three
            // frames.
            this.basSprites = new Image[6][3];
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/bas.mbi"));

            int m;
            int i;
            int k;
            for(m = 0; m < 6; ++m) {
               for(i = 0; i < 3; ++i) {
                  int len = dis.readInt();
                  byte[] data = new byte[len];

                  for(k = 0; k < len; ++k) {
                     data[k] = dis.readByte();
                  }

                  this.basSprites[m][i] = decodePng(data);
                  System.gc();
               }
            }

            dis.close();
            gauge.setValue(progressStart + progressRange * 10 / 30);
            System.gc();

            for(m = 0; m < 8; ++m) {
               for(i = 0; i < 6; ++i) {
                  byte[] image = readBytes(this.getClass().getResourceAsStream("/" + m + "-" + i + ".bsi"));

                  // Slot 0 sprites take palette column 4, which is the same for both sides.
                  for(k = 0; k < 9; ++k) {
                     writeColor(image, 2 + k, this.spriteColors[k * 5 + 4]);
                  }

                  this.playerSprites[2][m][i] = decodePng(image);
                  System.gc();
               }
            }

            gauge.setValue(progressStart + progressRange * 11 / 30);

            // Only facings 0 and 4 have the extra frames 6-7 and, for slot 0, 8-10.
            for(m = 0; m < 5; m += 4) {
               for(i = 1; i < 3; ++i) {
                  byte[] image = readBytes(this.getClass().getResourceAsStream("/jump_" + m + "_" + i + ".bsi"));

                  for(k = 0; k < 9; ++k) {
                     writeColor(image, 2 + k, this.spriteColors[k * 5 + 4]);
                  }

                  this.playerSprites[2][m][i + 5] = decodePng(image);
                  System.gc();
               }

               for(i = 1; i < 4; ++i) {
                  byte[] image = readBytes(this.getClass().getResourceAsStream("/goal_" + m + "_" + i + ".bsi"));

                  for(k = 0; k < 9; ++k) {
                     writeColor(image, 2 + k, this.spriteColors[k * 5 + 4]);
                  }

                  this.playerSprites[2][m][i + 7] = decodePng(image);
                  System.gc();
               }
            }

            gauge.setValue(progressStart + progressRange * 12 / 30);
            this.extraAssetsLoaded = true;
         } catch (Exception e) {
         }
      }

      System.gc();
      gauge.setValue(progressStart + progressRange * 13 / 30);

      try {
         byte[] sbs = readBytes(this.getClass().getResourceAsStream("/sbs.bsi"));
         gauge.setValue(progressStart + progressRange * 14 / 30);
         // One badge file is recoloured at palette entry 2 for each side and decoded twice.
         writeColor(sbs, 2, this.spriteColors[10 + team0]);
         gauge.setValue(progressStart + progressRange * 15 / 30);
         this.sbsImages[0] = decodePng(sbs);
         gauge.setValue(progressStart + progressRange * 16 / 30);
         writeColor(sbs, 2, this.spriteColors[10 + team1]);
         gauge.setValue(progressStart + progressRange * 17 / 30);
         this.sbsImages[1] = decodePng(sbs);
         gauge.setValue(progressStart + progressRange * 18 / 30);

         int m;
         int j;
         int i;
         for(m = 0; m < 8; ++m) {
            for(j = 0; j < 6; ++j) {
               // Each frame file is decoded twice; writeColor changes the same byte array between
               // decodes, once with each side's team column.
               byte[] image = readBytes(this.getClass().getResourceAsStream("/" + m + "-" + j + ".bsi"));

               for(i = 0; i < 9; ++i) {
                  writeColor(image, 2 + i, this.spriteColors[i * 5 + team0]);
               }

               this.playerSprites[0][m][j] = decodePng(image);
               System.gc();

               for(i = 0; i < 9; ++i) {
                  writeColor(image, 2 + i, this.spriteColors[i * 5 + team1]);
               }

               this.playerSprites[1][m][j] = decodePng(image);
               System.gc();
            }

            gauge.setValue(progressStart + progressRange * (18 + m) / 30);
         }

         for(m = 0; m < 5; m += 4) {
            for(j = 1; j < 3; ++j) {
               byte[] image = readBytes(this.getClass().getResourceAsStream("/jump_" + m + "_" + j + ".bsi"));
               System.gc();

               for(i = 0; i < 9; ++i) {
                  writeColor(image, 2 + i, this.spriteColors[i * 5 + team0]);
               }

               this.playerSprites[0][m][j + 5] = decodePng(image);
               System.gc();

               for(i = 0; i < 9; ++i) {
                  writeColor(image, 2 + i, this.spriteColors[i * 5 + team1]);
               }

               this.playerSprites[1][m][j + 5] = decodePng(image);
               System.gc();
            }
         }

         gauge.setValue(progressStart + progressRange * 28 / 30);
      } catch (Exception e) {
      }

      // The gauge reaches progressEnd even when a group failed.
      gauge.setValue(progressEnd);
   }
}
