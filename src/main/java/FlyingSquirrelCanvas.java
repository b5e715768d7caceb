/*
 * Runs a tile-based platform game on a canvas. A background thread (run) reads input flags set by
 * the key handlers, moves the character through control, jumpRoutine and collisionScenery against
 * a byte tile map, and redraws an off-screen back buffer that paint combines with the character,
 * monsters, overlays and a status bar. Each level loads from two resource files, an enemy table
 * and a map. saveGame writes progress to bytes; loadGame reloads the level and replays recorded
 * tile pickups onto it. Plain fields carry all state between the thread, paint and the key
 * callbacks, and counters such as deathcounter, lccounter, tdcounter and eogcounter advance timed
 * sequences once per paint.
 */
import com.bsg.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlyingSquirrelCanvas extends BSCanvas implements Runnable {
	boolean resuming;
	private Image statusBarImage;
	private Image[] tiles;
	private Image[] digits;
	private Image optionsImage;
	private Image livesImage;
	private Image fishImage;
	private Graphics statusBarSurface;

	boolean usedlifecheat=false;

	Vector cheatVector;
	/**
	 * Each row is eight key codes, compared against the last eight keys pressed while paused. A
	 * match on row q sets cheatnum to q+1, and paint then applies the effect.
	 */
	int[][] cheatArrays = {{55,54,55,56,50,50,55,51},//three extra lives, once
			               {50,52,56,54,42,35,35,42},//complete level
			               {53,51,56,51,55,50,52,51},//skip to level 6
			               {51,54,56,50,53,52,54,52},//skip to level 7
			               {55,52,54,54,50,54,52,51},//skip to level 8
			               {50,52,56,57,57,50,55,51},//skip to level 9
			               {50,54,54,54,50,54,51,54},//skip to level 10
			               {54,52,56,50,49,51,55,57}};//30 extra lives
	/**
	 * Pending cheat number, 0 when none; paint consumes it while paused.
	 */
	private int cheatnum=0;
	/**
	 * Set by the completion and level-skip cheats. paint starts the level-complete sequence once
	 * the game is unpaused and no sequence is running.
	 */
	boolean levelCompleteNext=false;//keep a track of ze cheats

	/**
	 * Seconds available per level; the status bar shows the timer as three digits, so 999 is the
	 * largest value it can display.
	 */
	private int timelimit= 999;

	/**
	 * Timer value at which the power-up ends. run clears poweruptype once timer drops below it.
	 * Power-up type 1 raises the jump from 7 steps to 11.
	 */
	private int poweruptimer;
	private int poweruptype;
	/**
	 * Pickups of tiles 28 and 29 still needed. Reaching 0 starts level completion; levelComplete
	 * then sets it to -1, which also stops collisionScenery and blocks playerdied.
	 */
	private int fruittocollect;
	private int scenerycycle;
	private int collisioncounter=0;
	/**
	 * 0 when not climbing; 1 and 2 alternate on each ladder step and select the two climbing
	 * frames.
	 */
	private int climbingladder;
	/**
	 * Wall-clock milliseconds; 0 means the level clock has not started yet.
	 */
	private long startTime;
	private long pausedTime;
	private int timer;
	private int lastTime;
	/**
	 * Remaining rise steps of a jump; jumpRoutine lowers it by one per tick.
	 */
	private int jump;
	private int fallspd;
	private boolean fall;
	private boolean onground;
	private int pengCycle;
	/**
	 * The character stays at this fixed screen position while the world scrolls, so its world
	 * position is xOffSet+charXoffset, yOffSet+charYoffset.
	 */
	int charXoffset=42;
	int charYoffset=34;

	boolean setFish;

	private Thread instance;
	private int screenHeight;
	private int screenWidth;
	private int statusBarHeight;
	private int xOffSet;
	private int yOffSet;
	private boolean CTRLUP;
	private boolean CTRLDOWN;
	private boolean CTRLLEFT;
	private boolean CTRLRIGHT;
	private boolean CTRLGAMEA;
	private boolean CTRLGAMEB;
	private boolean running;
	private boolean levelClear;
	private boolean gameover;
	private boolean won;
	private boolean dead;
	private boolean start;
	private boolean keyPressed;
	private boolean updateStatus;
	private boolean CTRLLADDER;
	private boolean CTRLJUMPL;
	private boolean CTRLJUMPR;
	private boolean CTRLJUMP;
	/**
	 * Tile values read by the five probes in pickUp, in order: front, top, back, front-bottom,
	 * back-bottom.
	 */
	int[] collisionPoints;
	/**
	 * Indexed [column][row], in 10-pixel tiles.
	 */
	private byte[][] map;
	boolean gamecomplete=false;
	int currentlevel;
	int numlevels=10;
	int numFish;
	int sdcycle=0;
	int xspd;
	int lives;
	int lccounter=0;
	int deathcounter;
	int nummonsters;
	int dir;
	int xa;
	int ya;
	int monsterIndex;
	int monsterAttribute;
	int monsterLoop;
	int yi;
	int xsize;
	int ysize;
	int cycle;
	int eogcounter;
	/**
	 * One row per monster. Column 0 is the state: 1 to 49 patrols, above 50 counts down a hop.
	 * Column 1 is x, column 2 is y, columns 4 and 5 are the patrol bounds, and column 8 is the
	 * direction (+1, -1, or 0 to hide).
	 */
	int[][] monster;
	boolean monstermove=true;
	int tdcounter;
	String tdstring="";
	boolean drawstatus=true;
	private CommandListener listener;
	/**
	 * Each row records a map edit as (column, row, new value) made since the level loaded;
	 * loadGame replays these rows.
	 */
	int[][] changerecorder;
	int changes;
	private Image[] person;
	private Image[] baddie;
	private Image[] numbers;
	private Image backimage;
	private Graphics bg;
	private String thescore;
	private Graphics statusgraphics;
	private Image statusimage;
	private Image options;
	
	Sound deadMelody; 
	Sound wonMelody;
	Sound bonusMelody;
	Sound c2Melody;
	Sound d2Melody;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);

	
	public FlyingSquirrelCanvas(){
		cheatVector=new Vector();
		try {
			// Builds each sound from its tone bytes. If any step fails, the error is only logged
			// and the remaining sounds stay null.
			byte[] tones =new byte[] {02,74,58,81,-47,-107,-51,-48,04,00,27,24,70,04,-32,86,05,-96,98,00,00};
			wonMelody = new Sound(tones, Sound.FORMAT_TONE);
			wonMelody.init(tones, Sound.FORMAT_TONE);
			
			tones =new byte[] {02,74,58,81,-47,-107,-51,-48,04,00,27,24,98,05,-96,86,04,-32,70,0,00};
			deadMelody = new Sound(tones, Sound.FORMAT_TONE);
			deadMelody.init(tones, Sound.FORMAT_TONE);

			tones =new byte[] {02,74,58,81,-47,-107,-51,-48,04,00,27,24,69,-123,96,90,06,32,-94,44,65,22,0,00};
			bonusMelody = new Sound(tones, Sound.FORMAT_TONE);
			bonusMelody.init(tones, Sound.FORMAT_TONE);			
			
			tones =new byte[] {02,74,58,81,-47,-107,-51,-48,04, 00,27,32,78,00,00};
			d2Melody = new Sound(tones, Sound.FORMAT_TONE);
			d2Melody.init(tones, Sound.FORMAT_TONE);			
			
			tones =new byte[] {02,74,58,81,-47,-107,-51,-48,04,00,27,32,70,00,00};
			c2Melody = new Sound(tones, Sound.FORMAT_TONE);
			c2Melody.init(tones, Sound.FORMAT_TONE);
			
		} catch (Exception e) {
			System.out.println("\nError creating sounds: "+e.toString());
		}
		changerecorder=new int[50][3];
		statusBarHeight=7;
		collisionPoints = new int[5];
		screenWidth = getWidth();
		// The play area excludes the 7-pixel status bar, which is drawn below it.
		screenHeight = getHeight()-statusBarHeight;
		statusBarImage = Image.createImage(screenWidth, statusBarHeight);
		statusBarSurface = statusBarImage.getGraphics();
		backimage = Image.createImage(getWidth(), getHeight()-statusBarHeight);
		bg = backimage.getGraphics();
		// Fixed at 100 columns by 20 rows whatever size the level file declares; the loops in
		// drawBackBuffer stay inside these bounds.
		map = new byte[100][20];
		
	
		try {
			// Each tile image sits at the index of its map code, so drawBackBuffer can use the map
			// byte directly as the array index.
			tiles = new Image[50];
			person = new Image[15];
			baddie = new Image[24];
			monster = new int[10][10];

			Image tileSheet = Image.createImage("/tiles.png");
			// getImage draws the sheet at a negative offset onto a 10x10 image. For example,
			// offset (-10,-10) cuts the cell in the second column of the second row.
			tiles[6] = getImage(tileSheet,10,10,0,0);
			tiles[5] = getImage(tileSheet,10,10,-10,0);
			tiles[4] = getImage(tileSheet,10,10,-20,0);
			tiles[3] = getImage(tileSheet,10,10,-30,0);
			tiles[18] = getImage(tileSheet,10,10,0,-10);
			tiles[1] = getImage(tileSheet,10,10,-10,-10);
			tiles[28] = getImage(tileSheet,10,10,-20,-10);
			tiles[29] = getImage(tileSheet,10,10,-30,-10);

			tiles[40] = getImage(tileSheet,10,10,0,-20);
			tiles[41] = getImage(tileSheet,10,10,-10,-20);
			tiles[42] = getImage(tileSheet,10,10,-20,-20);
			tiles[31] = getImage(tileSheet,10,10,-30,-20);

			tiles[32] = getImage(tileSheet,10,10,0,-30);
			tiles[30] = Image.createImage("/foursize.png");

			// Each sheet is released before the next one loads, keeping only the cut tiles in
			// memory.
			tileSheet=null;
			System.gc();

			Image cloudSheet = Image.createImage("/fullcloud.png");
			tiles[20] = getImage(cloudSheet,10,10,0,0);
			tiles[21] = getImage(cloudSheet,10,10,-10,0);
			tiles[22] = getImage(cloudSheet,10,10,-20,0);
			tiles[23] = getImage(cloudSheet,10,10,-30,0);
			tiles[24] = getImage(cloudSheet,10,10,0,-10);
			tiles[25] = getImage(cloudSheet,10,10,-10,-10);
			tiles[26] = getImage(cloudSheet,10,10,-20,-10);
			tiles[27] = getImage(cloudSheet,10,10,-30,-10);
			cloudSheet=null;
			System.gc();

			Image statusSheet = Image.createImage("/Status.png");
			System.gc();
			// penguin1 to penguin10 fill person[0] to person[9]; slots 10 and 11 stay null.
			for(int q=1;q<11;q++){
				person[q-1] = Image.createImage("/penguin"+q+".png");
			}
			person[12] =  Image.createImage("/penguindie.png");
			person[13] =  Image.createImage("/climba.png");
			person[14] =  Image.createImage("/climbb.png");

			System.gc();

			// Left-facing frames go in 0 and 1, right-facing in 4 and 5; drawMonsters adds cycle
			// (0 or 1) to the base index.
			baddie[0] = Image.createImage("/crocleft1.png");
			baddie[1] = Image.createImage("/crocleft2.png");
			baddie[4] = Image.createImage("/crocright1.png");
			baddie[5] = Image.createImage("/crocright2.png");
			// The lives, fish and options icons are cut from the status sheet at x 30, 37 and 49,
			// to the right of the digit strip.
			livesImage = getImage(statusSheet,7,6,-30,0);
			fishImage = getImage(statusSheet,7,6,-37,0);
			optionsImage = getImage(statusSheet,27,7,-49,0);
			digits = new Image[10];
			for(int i=0;i<digits.length;i++){
				// Digit i is a 3x5 cell at x = 3*i; for example, digit 7 starts at x 21.
				digits[i] = getImage(statusSheet,3,5,-3*i,0);
			}
			System.gc();
		} catch (Exception e) {
			System.out.println("Images Loading Error");
		}
	}
	
	/**
	 * Converts a pixel position to its tile code by integer division, so (45,23) reads map[4][2].
	 * Division truncates toward zero, so only y of -10 or less counts as above the map and returns
	 * -1; y from -9 to -1 still reads row 0.
	 */
	public int checkPoint(int x, int y){
		int xPoint = x/10;
		int yPoint = y/10;
		int tile=0;
		if(yPoint<0){
			tile=-1;
		}
		else{
			tile=map[xPoint][yPoint];
		}
		return(tile);
	}
	
	/**
	 * Resets per-life state. It runs after each death (from paint), on a new level, and at game
	 * start, and it puts the tile-31 power-up back at its fixed cell on levels 2 and 9.
	 */
	public void levelInit(){
		deathcounter = 0;
		if(currentlevel == 2)map[9][16]=31;
		if(currentlevel == 9)map[34][13]=31;
		climbingladder=0;
		scenerycycle=0;
		poweruptimer=0;
		poweruptype=0;
		// The clock keeps running across deaths and restarts only once it has run out.
		if(timer<1){
			startTime=0;
			pausedTime=0;
			timer=timelimit;
		}
		tdcounter=10;
		tdstring=langT[5]+currentlevel;
		xOffSet = 10;
		// With charYoffset 34 this is 101+20 = 121, which places the character's feet on the
		// starting row.
		yOffSet = 101+(54-charYoffset);
		onground = true;
		CTRLUP = false;
		CTRLDOWN = false;
		CTRLLEFT = false;
		CTRLRIGHT = false;
		CTRLGAMEA = false;
		CTRLGAMEB = false;
		fall = false;
		sdcycle=0;
		dir=1;
		jump=0;
		fallspd=0;
		xspd=0;
		pengCycle=0;
		cycle=1;
		updateStatus=true;
		
	}
	
	/**
	 * Copies a width x height region of img by drawing img at (x,y) onto a new mutable image,
	 * which clips everything outside its bounds; pass negative x and y to select a region further
	 * into the sheet.
	 */
	public Image getImage(Image img,int width,int height,int x,int y){
		Image piece = Image.createImage(width,height);
		piece.getGraphics().drawImage(img,x,y,Graphics.LEFT | Graphics.TOP);
		return piece;
	}
	
	/**
	 * Starts a new game at level 1 with 3 lives. levelInit runs before loadLevel so the start
	 * position is set before the back buffer is drawn.
	 */
	public void startGame(int level,Gauge gauge){
		resuming=false;
		poweruptimer=0;
		poweruptype=0;
		deathcounter=0;
		scenerycycle=0;
		currentlevel=1;
		score=0;
		lives=3;
		numFish=0;
		levelInit();
		setFish=true;
		try {
			loadLevel(gauge,null);
		} catch (IOException e) {
		}
		drawBackBuffer();
		gauge.setValue(100);
		startTime=0;
		pausedTime=0;
		timer=timelimit;
		// Hands the display back to the game canvas through the listener provided by BSCanvas.
		commandListener.commandAction(DISPLAY_CANVAS, this);
	}
	
	/**
	 * When resuming is true, the change log, timer and pickup count are left alone so that
	 * loadGame's restored values survive; otherwise they reset for a fresh level.
	 */
	public void loadLevel(Gauge gauge,DataInputStream din) throws IOException{
		if(!resuming){
			for(int q=0;q<50;q++){
				changerecorder[q][0]=0;
				changerecorder[q][1]=0;
				changerecorder[q][2]=0;
			}
			changes=0;
			startTime=0;
			pausedTime=0;
			timer=timelimit;
			fruittocollect=2;
			// Levels without an explicit entry keep the default of 2.
			if(currentlevel==1)fruittocollect=5;
			if(currentlevel==2)fruittocollect=7;
			if(currentlevel==3)fruittocollect=8;
			if(currentlevel==4)fruittocollect=9;
			if(currentlevel==5)fruittocollect=1;
			if(currentlevel==6)fruittocollect=8;
			if(currentlevel==7)fruittocollect=8;
			if(currentlevel==8)fruittocollect=10;
			if(currentlevel==9)fruittocollect=8;
			if(currentlevel==10)fruittocollect=8;
		}
		try {
			// The enemy file is an int count followed by 7 ints per monster. On a read error the
			// message is only logged and the earlier monster rows stay in place.
			InputStream enemyStream=this.getClass().getResourceAsStream("/enemylvl"+currentlevel+".dat");
			DataInputStream enemies=new DataInputStream(enemyStream);
			nummonsters = enemies.readInt();
			for(int q=0;q<nummonsters;q++){
				for(int a=0;a<7;a++){
					monster[q][a] = enemies.readInt();
				}
				// Every loaded monster starts moving in the +1 direction.
				monster[q][8] = 1;
			}
			enemyStream.close();
		} catch (Exception e) {
			System.out.println("\nError loading enemies: "+e.toString());
		}
		lccounter=0;
		System.gc();
		try {
			InputStream mapStream=this.getClass().getResourceAsStream("/level"+currentlevel+".map");
			// Each size is three ASCII decimal digits. For example, the digits 0, 4, 5 give 0*100
			// + 4*10 + 5 = 45. The header is followed by one byte per tile, row by row.
			xsize=(mapStream.read()-48)*100+(mapStream.read()-48)*10+(mapStream.read()-48);
			ysize=(mapStream.read()-48)*100+(mapStream.read()-48)*10+(mapStream.read()-48);
			for(int q=0;q<ysize;q++){
				for(int z=0;z<xsize;z++){
					map[z][q]=(byte)mapStream.read();
					// Codes 19 to 27 are cleared to empty when the map loads.
					if(map[z][q]>19 && map[z][q]<28)map[z][q]=0;
					if(map[z][q]==19)map[z][q]=0;
				}
			}
			mapStream.close();
		} catch (Exception e) {
			System.out.println("\n"+e.toString());
		}
		onground = true;
		dead = false;
		gameover = false;
		levelClear = false;
		won = false;
		start = true;
		keyPressed = false;
		updateStatus = true;
		setFish=true;
		System.gc();
		
	}
	
	/**
	 * If loading or levelInit throws, only loadLevel is retried before the back buffer is drawn.
	 */
	public void nextLevel(Gauge gauge){
		try {
			changes=0;
			loadLevel(gauge,null);
			levelInit();
		} catch (Exception e) {
			try {
				loadLevel(gauge,null);
			} catch (Exception e1) {
			}
		}
		drawBackBuffer();
		gauge.setValue(100);
		commandListener.commandAction(DISPLAY_CANVAS, this);
	}
	
	/**
	 * Writes fields in a fixed order that loadGame reads back in the same order: the clock,
	 * position and counters, then all 10 columns of every monster, then the change log. Returns
	 * null if writing fails.
	 */
	public byte[] saveGame(Gauge gauge){
		byte[] data = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(startTime); 
			out.writeLong(pausedTime); 
			out.writeInt(timelimit); 
			out.writeInt(timer); 
			out.writeInt(currentlevel);
			out.writeInt(xOffSet);
			out.writeInt(yOffSet);
			out.writeInt(lives);
			out.writeInt(xspd);
			out.writeInt(score);
			out.writeInt(dir);
			out.writeInt(numFish);
			out.writeInt(poweruptimer);
			out.writeInt(poweruptype);
			out.writeInt(fruittocollect);
			// Updates the progress gauge partway through the save.
			gauge.setValue(80);
			out.writeInt(nummonsters);
			for(monsterIndex=0;monsterIndex<nummonsters;monsterIndex++){
				for(monsterAttribute=0;monsterAttribute<10;monsterAttribute++){
					out.writeInt(monster[monsterIndex][monsterAttribute]);
				}
			}
			out.writeInt(changes); 
			for(int q=0;q<changes;q++){
				out.writeInt(changerecorder[q][0]);
				out.writeInt(changerecorder[q][1]);
				out.writeInt(changerecorder[q][2]);
			}
			data = bytes.toByteArray();
		} catch (Exception e) {
			System.out.println("Error Creating Save Data");
		}
		return data;
	}
	
	/**
	 * Reads the clock and level first, then loads that level with resuming set so the reset is
	 * skipped, then overwrites position, counters and monsters, and finally replays the change
	 * log.
	 */
	public void loadGame(byte[] data,Gauge gauge){
		resuming=true;
		System.gc();
		try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);
			startTime = in.readLong();
			pausedTime = in.readLong();
			timelimit = in.readInt();
			timer = in.readInt();
			currentlevel = in.readInt();
			// setFish is set to false here; loadLevel sets it back to true.
			setFish=false;
			loadLevel(gauge,null);
			xOffSet = in.readInt();
			yOffSet = in.readInt();
			lives = in.readInt();
			xspd = in.readInt();
			score = in.readInt();
			dir = in.readInt();
			numFish = in.readInt();
			poweruptimer = in.readInt();
			poweruptype = in.readInt();
			fruittocollect = in.readInt();
			nummonsters=in.readInt();
			for(monsterIndex=0;monsterIndex<nummonsters;monsterIndex++){
				for(monsterAttribute=0;monsterAttribute<10;monsterAttribute++){
					monster[monsterIndex][monsterAttribute]=in.readInt();
				}
			}
			changes = in.readInt();
			// Grows the log when the save holds more rows than the current array.
			if(changes>changerecorder.length)changerecorder=new int[changes][3];
			for(int q=0;q<changes;q++){
				changerecorder[q][0] = in.readInt();
				changerecorder[q][1] = in.readInt();
				changerecorder[q][2] = in.readInt();
			}
			in.close();
			// The replay has to follow loadLevel, because loading the map puts back every pickup
			// that had already been collected.
			for(int q=0;q<changes;q++){
				map[changerecorder[q][0]][changerecorder[q][1]]=(byte)changerecorder[q][2];
			}
			drawBackBuffer();
			gauge.setValue(100);
		} catch (Exception e) {
			System.out.println("Error Loading level");
		}
		resuming=false;
	}
		
	public int getScore(){
		return score;
	}
	
	/**
	 * Turns the held input flags into motion. Diagonal jumps work from the ground or from a
	 * ladder. Walking changes speed by 1 per tick up to 4; for example, holding right from rest
	 * gives 1, 2, 3, 4. Pressing the opposite direction first drops the speed to 0.
	 */
	public void control(){
		if(CTRLJUMPR && (onground || climbingladder!=0)){
			// With the power-up (type 1) the jump starts at 11 steps instead of 7, giving a higher
			// rise in jumpRoutine.
			if(poweruptype!=1)jump=7;
			else jump=11;
			xspd=4;
			dir=1;
			onground=false;
			climbingladder=0;
		}

		if(CTRLJUMPL && (onground || climbingladder!=0)){
			if(poweruptype!=1)jump=7;
			else jump=11;
			xspd=-4;
			dir=0;
			onground=false;
			climbingladder=0;
		}

		if((!CTRLLEFT && !CTRLRIGHT)&& onground){
			xspd=0;
		}

		if(CTRLLEFT && onground){
			if(xspd>0){
				xspd=0;
			}
			if(xspd>-4){
				xspd--;
				climbingladder=0;
			}
			dir=0;
			// Starts the walk animation that drawPenguin advances.
			if(pengCycle==0)pengCycle=1;
		}

		if(CTRLRIGHT && onground){
			if(xspd<0){
				xspd=0;
			}
			if(xspd<4){
				xspd++;
				climbingladder=0;
			}
			dir=1;
			if(pengCycle==0)pengCycle=1;
		}

		// The straight-up jump only works from the ground, not from a ladder.
		if(CTRLJUMP && onground){
			if(poweruptype!=1)jump=7;
			else jump=11;
			onground = false;
			climbingladder=0;
		}
	}
		
	/**
	 * Tiles 28, 29, 32 and 4 are one-shot pickups. The cell is cleared and logged (column, row,
	 * new value) in changerecorder, which grows by 50 rows when full, so loadGame can replay it
	 * onto a reloaded map. collisionPoints keeps the value read before clearing so pickUp can
	 * still score it. Tile 31 is not cleared.
	 */
	public void checkMe(int point,int xmod,int ymod){
		// Probes the world pixel at the character's position plus (xmod, ymod).
		collisionPoints[point] = checkPoint(xOffSet+charXoffset+xmod,yOffSet+charYoffset+ymod);
		if(collisionPoints[point]==28||collisionPoints[point]==29||collisionPoints[point]==32||collisionPoints[point]==4){
			map[(xOffSet+charXoffset+xmod)/10][(yOffSet+charYoffset+ymod)/10]=0;
			if(changes==changerecorder.length){
				int[][] grown=new int[changes+50][3];
				System.arraycopy(changerecorder,0,grown,0,changes);
				changerecorder=grown;
			}
			changerecorder[changes][0]=(xOffSet+charXoffset+xmod)/10;
			changerecorder[changes][1]=(yOffSet+charYoffset+ymod)/10;
			changerecorder[changes][2]=0;
			changes++;
		}
		
	}
	
	public void pickUp(){
		// Because checkMe clears a pickup on the first probe that finds it, later probes read 0,
		// so each pickup is scored once even if several probes overlap it.
		checkMe(0,15,0);//front
		checkMe(1,7,0);//top
		checkMe(2,0,0);//back
		checkMe(3,15,5);//frontbottom
		checkMe(4,0,5);//backbottom	
		for(int q=0;q<5;q++){
			if(collisionPoints[q]==4){
				score += 19;
				updateStatus=true;
				numFish++;
				playSound(d2Melody);
				// The 50th fish resets the count to 0 and grants an extra life.
				if(numFish>49){
					numFish=0;
					lives++;
					playSound(bonusMelody);
				}
			}
			if(collisionPoints[q]==28){
				score += 33;
				updateStatus=true;
				fruittocollect--;
				playSound(c2Melody);
			}
			if(collisionPoints[q]==29){
				score += 99;
				updateStatus=true;
				fruittocollect--;
				playSound(c2Melody);
			}
			// Tile 31 stays on the map, so standing on it restarts the 10-second window on every
			// tick. For example, at timer 500 the power-up lasts until timer drops below 490.
			if(collisionPoints[q]==31){
				playSound(c2Melody);
				poweruptype=1;
				poweruptimer=timer-10;
			}
			if(collisionPoints[q]==32){
				playSound(c2Melody);
				lives++;
				updateStatus=true;
			}
			collisionPoints[q]=0;
		}
	}
		
	/**
	 * Runs once per logic tick after the jump step. It handles ladder movement (tile 6), decides
	 * whether the character falls, moves it pixel by pixel against solid tiles, checks the hazard
	 * tile 40, and then collects pickups.
	 */
	public void collisionScenery(){

		if(jump>0) {
			fall = false;
		}

		//ladder up
		if(CTRLLADDER && checkPoint(xOffSet+charXoffset+10,yOffSet+charYoffset+14)==6
				 && checkPoint(xOffSet+charXoffset+5,yOffSet+charYoffset+14)==6){
			onground=true;
			fall = false;
			fallspd = 0;
			jump=0;
			CTRLJUMPL=false;
			CTRLJUMPR=false;
			xspd=0;
			yOffSet -= 4;
			// Alternating between 1 and 2 on each step flips between the two climbing frames.
			if(climbingladder==0 || climbingladder==2){
				climbingladder=1;
			}else{
				climbingladder=2;
			}
		}

		//ladder down
		if(CTRLDOWN && checkPoint(xOffSet+charXoffset+10,yOffSet+charYoffset+18)==6
				 && checkPoint(xOffSet+charXoffset+5,yOffSet+charYoffset+18)==6){
			onground=true;
			fall = false;
			fallspd = 0;
			jump=0;
			xspd=0;
			yOffSet += 4;
			if(climbingladder==0 || climbingladder==2){
				climbingladder=1;
			}else{
				climbingladder=2;
			}
		}

		// Falling only applies when not rising. The character falls when both foot probes see
		// empty tiles, when both see tile 40, or when the feet are not on a tile boundary.
		if(jump==0){
			if(checkPoint(xOffSet+charXoffset+10,yOffSet+charYoffset+15)==0
					 && checkPoint(xOffSet+charXoffset+4,yOffSet+charYoffset+15)==0){
				onground = false;
				fall = true;
				fallspd++;
			}
			if(checkPoint(xOffSet+charXoffset+10,yOffSet+charYoffset+15)==40
					 && checkPoint(xOffSet+charXoffset+4,yOffSet+charYoffset+15)==40){
				onground = false;
				fall = true;
				fallspd++;
			}
			// For example, yOffSet 106 gives 106+34+15 = 155, which is not a multiple of 10, so
			// the fall continues.
			if((yOffSet+charYoffset+15)%10!=0){
				onground = false;
				fall = true;
				fallspd++;
			}
		}

		// Falls are capped at 5 pixels per tick.
		if(fallspd>5){
			fallspd=5;
		}

		int yh = fallspd;
		int xh = Math.abs(xspd);

		// Moves one pixel at a time, alternating vertical and horizontal, so a fall stops exactly
		// on a tile boundary and a wall stops the character before it enters the wall.
		while(yh>0 || xh>0){
			if(yh>0){
				if(yh>0)yOffSet++;
				yh--;
				if((yOffSet+charYoffset+15)%10==0){
					// Landing is tested only on tile boundaries; tiles 3, 18, 5 and 1 under either
					// foot probe stop the fall.
					if(checkPoint(xOffSet+charXoffset+10,yOffSet+charYoffset+15)==3
					||checkPoint(xOffSet+charXoffset+4,yOffSet+charYoffset+15)==3
					||checkPoint(xOffSet+charXoffset+10,yOffSet+charYoffset+15)==18
					||checkPoint(xOffSet+charXoffset+4,yOffSet+charYoffset+15)==18
					||checkPoint(xOffSet+charXoffset+10,yOffSet+charYoffset+15)==5
					||checkPoint(xOffSet+charXoffset+4,yOffSet+charYoffset+15)==5
					||checkPoint(xOffSet+charXoffset+10,yOffSet+charYoffset+15)==1
					||checkPoint(xOffSet+charXoffset+4,yOffSet+charYoffset+15)==1
					){
						yh=0;
						onground = true;
						fall = false;
						fallspd = 0;
					}
				}
			}
			if(xh>0){
				if(xh>0 && xspd>0){
					// Only tiles 3 and 5 block sideways movement.
					if(checkPoint(xOffSet+charXoffset+15,yOffSet+charYoffset+14) == 3||checkPoint(xOffSet+charXoffset+15,yOffSet+charYoffset+14) == 5){
						xh=0;
						xspd=0;
					}else{
						xOffSet++;
					}
				}
				if(xh>0 && xspd<0){
					if(checkPoint(xOffSet+charXoffset+0,yOffSet+charYoffset+14) == 3||checkPoint(xOffSet+charXoffset+0,yOffSet+charYoffset+14) == 5){
						xh=0;
						xspd=0;
					}else{
						xOffSet--;
					}
				}
				xh--;
			}
		}

		// Touching tile 40 at any of three points one pixel above the feet kills the character.
		if(checkPoint(xOffSet+charXoffset+14,yOffSet+charYoffset+14-1)==40
		 || checkPoint(xOffSet+charXoffset+7,yOffSet+charYoffset+14-1)==40
		 || checkPoint(xOffSet+charXoffset+1,yOffSet+charYoffset+14-1)==40){
			playerdied();
			updateStatus=true;
		}
		// Pickups are skipped while the death animation runs.
		if(deathcounter==0){
			pickUp();
		}
	}

	/**
	 * Performs one rise step per call. The checks run in ascending order so that each decremented
	 * value has already been passed, which prevents several steps in one call. A 7-step jump rises
	 * 8+7+6+5+4+3+2 = 35 pixels, and an 11-step jump rises 71 pixels.
	 */
	public void jumpRoutine(){
		if(jump==1){jump=0;yOffSet-=2;}
		if(jump==2){jump=1;yOffSet-=3;}
		if(jump==3){jump=2;yOffSet-=4;}
		if(jump==4){jump=3;yOffSet-=5;}
		if(jump==5){jump=4;yOffSet-=6;}
		if(jump==6){jump=5;yOffSet-=7;}
		if(jump==7){jump=6;yOffSet-=8;}
		if(jump==8){jump=7;yOffSet-=8;}
		if(jump==9){jump=8;yOffSet-=9;}
		if(jump==10){jump=9;yOffSet-=9;}
		if(jump==11){jump=10;yOffSet-=10;}
	}

	/**
	 * Works in two phases driven by lccounter. Phase 1 adds the time bonus, draws the summary and
	 * moves to 2. The next call in phase 2 advances the level and calls won. The phase-2 check
	 * comes first so that a single call never runs both phases.
	 */
	public void levelComplete(Graphics w){
		if(lccounter==2){
			currentlevel++;
			lccounter=0;
			System.gc();
			won();
		}

		if(lccounter==1){
			// The bonus is a tenth of the remaining seconds; for example, 437 left adds 43.
			score+=timer/10;
			w.setFont(mediumFont);
			// Pads the score to six digits; for example, 42 becomes "000042".
			if(score<10){thescore="00000"+score;}else if(score<100){thescore="0000"+score;}else if(score<1000){thescore="000"+score;}else if(score<10000){thescore="00"+score;}else if(score<100000){thescore="0"+score;}else{thescore=""+score;}
			drawText(w,new String[]{langT[2]+currentlevel,langT[6],langT[0],timer/10+"",langT[4],thescore},new Font[]{mediumFont,mediumFont,smallFont,smallFont,smallFont,smallFont},true,getWidth()/2,3,new int[]{200,200,255},new int[]{0,0,0});
			lccounter=2;
			// -1 stops the completion trigger in paint from firing again.
			fruittocollect=-1;
		}

	}

	/**
	 * Called from paint. Patrolling monsters move 2 pixels per call and turn around once they pass
	 * a bound. Monster screen x is column 1 minus xOffSet minus 40.
	 */
	public void collisionMonster(){

		for(monsterLoop=0;monsterLoop<nummonsters;monsterLoop++){
			if(monster[monsterLoop][0]!=0 && monster[monsterLoop][0]<50){
				if(monstermove)monster[monsterLoop][1] += (monster[monsterLoop][8]*2);
				if(monster[monsterLoop][1]>monster[monsterLoop][5])monster[monsterLoop][8] = -1;
				if(monster[monsterLoop][1]<monster[monsterLoop][4])monster[monsterLoop][8] = 1;
				// A hit happens when the point (charXoffset+10, charYoffset-10) falls inside a box
				// 35 pixels wide to the right of the monster's screen x and 24 pixels tall above
				// its screen y.
				if(monster[monsterLoop][1]-xOffSet-40<charXoffset+10
				&& monster[monsterLoop][1]-xOffSet-40+35>charXoffset+10
				&& monster[monsterLoop][2]-yOffSet+1>charYoffset-10
				&& monster[monsterLoop][2]-yOffSet+1-24<charYoffset-10 ){playerdied();updateStatus=true;	}
			}

			// States above 50 count down one per call and move the monster by a fixed amount at
			// each value. At 85 it is parked at y -100 with direction 0, so drawMonsters no longer
			// draws it.
			if(monster[monsterLoop][0]>50){
				if(monster[monsterLoop][0]==99)monster[monsterLoop][2]-=6;
				if(monster[monsterLoop][0]==98)monster[monsterLoop][2]-=6;
				if(monster[monsterLoop][0]==97)monster[monsterLoop][2]-=4;
				if(monster[monsterLoop][0]==96)monster[monsterLoop][2]-=3;
				if(monster[monsterLoop][0]==95)monster[monsterLoop][2]-=2;
				if(monster[monsterLoop][0]==94)monster[monsterLoop][2]-=1;
				if(monster[monsterLoop][0]==93)monster[monsterLoop][2]+=2;
				if(monster[monsterLoop][0]==92)monster[monsterLoop][2]+=5;
				if(monster[monsterLoop][0]==91)monster[monsterLoop][2]+=5;
				if(monster[monsterLoop][0]==90)monster[monsterLoop][2]+=5;
				if(monster[monsterLoop][0]==89)monster[monsterLoop][2]+=5;
				if(monster[monsterLoop][0]==88)monster[monsterLoop][2]+=6;
				if(monster[monsterLoop][0]==87)monster[monsterLoop][2]+=7;
				if(monster[monsterLoop][0]==86)monster[monsterLoop][2]+=7;
				monster[monsterLoop][0]-=1;
				if(monster[monsterLoop][0]==85){monster[monsterLoop][2]=-100;monster[monsterLoop][8]=0;}
			}
		}
	}

	/**
	 * Chooses the character frame: climbing, airborne, walking or standing, or else the death hop
	 * once deathcounter is set.
	 */
	public void drawPenguin(Graphics w){
		if(deathcounter==0){
			if(climbingladder==0){
				if(jump!=0 || fall){
					if(dir==1){w.drawImage(person[8],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);}
					if(dir==0){w.drawImage(person[9],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);}
				}else{
					if(xspd!=0){
						if(dir==1){
							// The checks run from 4 down to 0 so each call moves one step
							// (1→2→3→4→5→0). State 0 keeps drawing one frame until control
							// restarts the cycle at 1.
							if(pengCycle==4){w.drawImage(person[1],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=5;}
							if(pengCycle==3){w.drawImage(person[0],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=4;}
							if(pengCycle==2){w.drawImage(person[1],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=3;}
							if(pengCycle==1){w.drawImage(person[2],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=2;}
							if(pengCycle==0){w.drawImage(person[1],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=0;}
							if(pengCycle==5)pengCycle=0;
						}
						if(dir==0){
							if(pengCycle==4){w.drawImage(person[4],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=5;}
							if(pengCycle==3){w.drawImage(person[3],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=4;}
							if(pengCycle==2){w.drawImage(person[4],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=3;}
							if(pengCycle==1){w.drawImage(person[5],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=2;}
							if(pengCycle==0){w.drawImage(person[4],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);pengCycle=0;}
							if(pengCycle==5)pengCycle=0;
						}
					}else{
						if(dir==1)w.drawImage(person[6],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);
						if(dir==0)w.drawImage(person[7],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);
					}
				}
			}else{
				if(climbingladder==1)w.drawImage(person[13],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);
				if(climbingladder==2)w.drawImage(person[14],charXoffset,charYoffset,Graphics.TOP|Graphics.LEFT);
			}
		}

		// The death sequence runs from 55 to 41 as a hop that rises to 24 pixels and drops to 19
		// below. At 40 it jumps to 3, then 2 ends the game if no lives are left, and 1 lets paint
		// reset the life.
		if(deathcounter>0){
			w.setColor(0x000000);
			if(lives<0){
				if(score<10){thescore="0000"+score;}else if(score<100){thescore="000"+score;}else if(score<1000){thescore="00"+score;}else if(score<10000){thescore="0"+score;}else{thescore=""+score;}
				drawText(w,new String[]{langT[1],langT[4]+" "+thescore},new Font[]{mediumFont,smallFont},true,getWidth()/2,10,new int[]{200,200,255},new int[]{0,0,0});
			}
			if(deathcounter==55)w.drawImage(person[12],charXoffset,charYoffset-2,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==54)w.drawImage(person[12],charXoffset,charYoffset-8,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==53)w.drawImage(person[12],charXoffset,charYoffset-14,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==52)w.drawImage(person[12],charXoffset,charYoffset-18,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==51)w.drawImage(person[12],charXoffset,charYoffset-21,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==50)w.drawImage(person[12],charXoffset,charYoffset-23,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==49)w.drawImage(person[12],charXoffset,charYoffset-24,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==48)w.drawImage(person[12],charXoffset,charYoffset-22,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==47)w.drawImage(person[12],charXoffset,charYoffset-17,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==46)w.drawImage(person[12],charXoffset,charYoffset-12,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==45)w.drawImage(person[12],charXoffset,charYoffset-7,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==44)w.drawImage(person[12],charXoffset,charYoffset-2,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==43)w.drawImage(person[12],charXoffset,charYoffset+4,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==42)w.drawImage(person[12],charXoffset,charYoffset+11,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==41)w.drawImage(person[12],charXoffset,charYoffset+19,Graphics.TOP|Graphics.LEFT);
			if(deathcounter==40){
				if(lives>=0){
					deathcounter=3;
				}else{
					deathcounter=3;
					System.gc();
				}
			}
			if(deathcounter==2&&lives<0){
				System.gc();
				gameover=true;
				currentlevel=1;
				commandListener.commandAction(GAME_ENDED, this);
			}

			deathcounter--;
		}
	}
	
	/**
	 * Redraws the status bar into its own image: the lives icon and digit, the fish icon and two
	 * digits, three timer digits at a fixed x, and six score digits. With 3-pixel digits, the
	 * lives digit lands at x 10, the fish digits at 22 and 26, the timer at 31, 35 and 39, and the
	 * score from 45 onward.
	 */
	public void drawStatusbar(){
		statusBarSurface.setColor(0xffffff);
		statusBarSurface.fillRect(0,0,screenWidth,statusBarHeight);		
		statusBarSurface.drawImage(optionsImage,screenWidth-27,statusBarHeight-7,Graphics.LEFT|Graphics.TOP);
		int offset,counter=100000;
		offset=1;
		statusBarSurface.drawImage(livesImage,offset,0,Graphics.LEFT|Graphics.TOP);
		offset+=livesImage.getWidth()+2;
		// Lives of 10 or more draw no digit, and negative lives show 0.
		if(lives<10){
			if(lives>=0){
				statusBarSurface.drawImage(digits[lives],offset,1,Graphics.LEFT|Graphics.TOP);
			}else{
				statusBarSurface.drawImage(digits[0],offset,1,Graphics.LEFT|Graphics.TOP);
			}
		}
		offset+=digits[0].getWidth()+1;
		statusBarSurface.drawImage(fishImage,offset,0,Graphics.LEFT|Graphics.TOP);
		offset+=fishImage.getWidth()+1;
		statusBarSurface.drawImage(digits[(numFish/10)%10],offset,1,Graphics.LEFT|Graphics.TOP);
		offset+=digits[0].getWidth()+1;
		statusBarSurface.drawImage(digits[numFish%10],offset,1,Graphics.LEFT|Graphics.TOP);
		// score starts a fixed distance after the last fish digit
		int scoreOffset=offset+19;
		//timer
		if(timer<0)timer=0;
		offset=27+digits[0].getWidth()+1;
		statusBarSurface.drawImage(digits[(timer/100)%10],offset,1,Graphics.LEFT|Graphics.TOP);
		offset+=digits[0].getWidth()+1;
		statusBarSurface.drawImage(digits[(timer/10)%10],offset,1,Graphics.LEFT|Graphics.TOP);
		offset+=digits[0].getWidth()+1;
		statusBarSurface.drawImage(digits[timer%10],offset,1,Graphics.LEFT|Graphics.TOP);
		// The time-out death is only checked when the status bar is redrawn.
		if(timer==0 && fruittocollect>0)playerdied();
		// Takes digits from the 100000 place downward; for example, 1234 shows as 0, 0, 1, 2, 3,
		// 4.
		for(int q=6;q>0;q--){
			statusBarSurface.drawImage(digits[score/counter%10],scoreOffset,1,Graphics.LEFT|Graphics.TOP);
			counter/=10;
			scoreOffset+=digits[0].getWidth()+1;
		}
		updateStatus=false;
	}
	
	/**
	 * Direction -1 uses the left frames, +1 the right frames, and 0 draws nothing; cycle (0 or 1)
	 * chooses the animation frame.
	 */
	public void drawMonsters(Graphics w){
		for(monsterLoop=0;monsterLoop<nummonsters;monsterLoop++){
			if(monster[monsterLoop][8]<0)w.drawImage(baddie[0+cycle],monster[monsterLoop][1]-xOffSet-40,monster[monsterLoop][2]-yOffSet+1,Graphics.TOP|Graphics.LEFT);
			if(monster[monsterLoop][8]>0)w.drawImage(baddie[4+cycle],monster[monsterLoop][1]-xOffSet-40,monster[monsterLoop][2]-yOffSet+1,Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * boxColour fills the box and textColour colours its border and the text. The box is the
	 * widest line plus 6 pixels wide and the summed line heights plus 2 tall, centred on x.
	 */
	public void drawText(Graphics w,String[] text,Font[] f,boolean border,int x,int y,int[] boxColour,int[] textColour){
		int maxWidth=0;
		int lineY=0;
		int height=0;
			for(int q=0;q<text.length;q++){
				// Lines are stacked downward from y, each moved down by its own font height.
				maxWidth = Math.max(f[q].stringWidth(text[q]),maxWidth);
				height+=f[q].getHeight();
			}
			w.setColor(boxColour[0],boxColour[1],boxColour[2]);
			w.fillRect(x-maxWidth/2-4,y-2,maxWidth+4+2,height+2);
			w.setColor(textColour[0],textColour[1],textColour[2]);
			if(border)w.drawRect(x-maxWidth/2-4,y-2,maxWidth+4+2,height+2);
			for(int q=0;q<text.length;q++){
				w.setFont(f[q]);
				w.drawString(text[q],x,y+lineY,Graphics.HCENTER|Graphics.TOP);
				lineY+=f[q].getHeight();
			}		
	}
	
	/**
	 * Paints the sky and a boxed two-line caption. The on flag chooses which of two short strokes
	 * ending at (66,25) is drawn.
	 */
	public void draweogThing(String string1,String string2,boolean on,Graphics w){
		w.setColor(153,204,255);
		w.fillRect(0,-yOffSet,getWidth(),154);
		w.setColor(255,255,255);
		w.fillRect(getWidth()/2-59,charYoffset-58+14,118,35);
		w.setColor(0,0,0);
		w.drawRect(getWidth()/2-59,charYoffset-58+14,118,35);
		w.setColor(0,0,0);
		if(on){w.drawLine(72,30,66,25);}else{w.drawLine(60,30,66,25);}
		w.setFont(smallFont);
		w.drawString(string1,getWidth()/2,charYoffset-58+4+22,Graphics.HCENTER|Graphics.TOP);
		w.drawString(string2,getWidth()/2,charYoffset-58+5+14+20,Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * Draws tdstring for the tdcounter frames set by levelInit.
	 */
	public void drawTempDisplay(Graphics w){
		drawText(w,new String[]{tdstring},new Font[]{smallFont},false,getWidth()/2,20,new int[]{153,204,255},new int[]{0,0,0});
	}

	/**
	 * In play, it draws from the back buffer and moves monsters once per paint. After the last
	 * level it runs the ending sequence on eogcounter: walking in for frames 1 to 22, then
	 * 20-frame captions from langT[7] to langT[40], and at 363 it fires GAME_ENDED. It then draws
	 * the status bar and handles completion, respawn and cheats.
	 */
	public void paint(Graphics w){
		if(!gamecomplete){
			w.setClip(0,0,screenWidth,screenHeight+statusBarHeight);
			w.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE));
			if(updateStatus)drawStatusbar();
			w.drawImage(backimage,0,0,Graphics.LEFT|Graphics.TOP);
			drawPenguin(w);
			drawMonsters(w);
			if(tdcounter>0 && lccounter==0){drawTempDisplay(w);tdcounter--;}
			// Monsters only move while unpaused and while no level-complete sequence is running.
			if(!paused && lccounter==0){
				collisionMonster();
				cycle++;
				if(cycle==2)cycle=0;
			}
		}else{
			if(eogcounter==0){
				yOffSet = 101+(54-charYoffset);
				w.setColor(153,204,255);
				w.fillRect(0,-yOffSet,getWidth(),170);
				w.setColor(255,255,255);
				w.fillRect(0,-yOffSet+170,getWidth(),50);
				pengCycle=1;
			}
			if(eogcounter>0)yOffSet = 101+(54-charYoffset);
			for(monsterLoop=0;monsterLoop<18;monsterLoop++){
				w.drawImage(tiles[3],monsterLoop*10,-yOffSet+170,Graphics.TOP|Graphics.LEFT);
			}

			if(eogcounter>0 && eogcounter<23){
				setLights(true);
				w.setColor(153,204,255);
				w.fillRect(0,-yOffSet,getWidth(),170);
				w.drawImage(person[7],80,charYoffset,Graphics.LEFT|Graphics.TOP);
				// The walking figure's x is eogcounter*2; for example, 20 pixels at frame 10.
				if(pengCycle==4){w.drawImage(person[1],eogcounter*2,charYoffset,Graphics.LEFT|Graphics.TOP);pengCycle=5;}
				if(pengCycle==3){w.drawImage(person[0],eogcounter*2,charYoffset,Graphics.LEFT|Graphics.TOP);pengCycle=4;}
				if(pengCycle==2){w.drawImage(person[1],eogcounter*2,charYoffset,Graphics.LEFT|Graphics.TOP);pengCycle=3;}
				if(pengCycle==1){w.drawImage(person[2],eogcounter*2,charYoffset,Graphics.LEFT|Graphics.TOP);pengCycle=2;}
				if(pengCycle==0){w.drawImage(person[1],eogcounter*2,charYoffset,Graphics.LEFT|Graphics.TOP);pengCycle=0;}
				// Unlike drawPenguin, state 5 returns to 1 here, so the walk loops.
				if(pengCycle==5){pengCycle=1;}
			}

			if(eogcounter>=23 && eogcounter<43)draweogThing(langT[7],langT[8],false,w);
			if(eogcounter>=43 && eogcounter<63)draweogThing(langT[9],langT[10],false,w);
			if(eogcounter>=63 && eogcounter<83)draweogThing(langT[11],langT[12],false,w);
			if(eogcounter>=83 && eogcounter<103)draweogThing(langT[13],langT[14],true,w);
			if(eogcounter>=103 && eogcounter<123)draweogThing(langT[15],langT[16],true,w);
			if(eogcounter>=123 && eogcounter<143)draweogThing(langT[17],langT[18],true,w);
			if(eogcounter>=143 && eogcounter<163)draweogThing(langT[19],langT[20],true,w);
			if(eogcounter>=163 && eogcounter<183)draweogThing(langT[21],langT[22],false,w);
			if(eogcounter>=183 && eogcounter<203)draweogThing(langT[23],langT[24],false,w);
			if(eogcounter>=203 && eogcounter<223)draweogThing(langT[25],langT[26],false,w);
			if(eogcounter>=223 && eogcounter<243)draweogThing(langT[27],langT[28],false,w);
			if(eogcounter>=243 && eogcounter<263)draweogThing(langT[29],langT[30],false,w);
			if(eogcounter>=263 && eogcounter<283)draweogThing(langT[31],langT[32],true,w);
			if(eogcounter>=283 && eogcounter<303)draweogThing(langT[33],langT[34],true,w);
			if(eogcounter>=303 && eogcounter<323)draweogThing(langT[35],langT[36],true,w);
			if(eogcounter>=323 && eogcounter<343)draweogThing(langT[37],langT[38],false,w);
			if(eogcounter>=343 && eogcounter<363)draweogThing(langT[39],langT[40],false,w);
			// -1 becomes 0 after the increment below, so the next ending starts again from setup.
			if(eogcounter==363){eogcounter=-1;currentlevel=1;gamecomplete=false;gameover=true;commandListener.commandAction(GAME_ENDED, this);}
			eogcounter++;
		}
		w.setClip(0,0,screenWidth,screenHeight+statusBarHeight);
		// The status bar image sits just below the play area, at screenHeight.
		w.drawImage(statusBarImage,0,screenHeight,Graphics.LEFT|Graphics.TOP);
		if(!paused){
			if(lccounter==2){levelComplete(w);}
			// The last pickup starts completion unless a death is in progress.
			if(fruittocollect==0 && !gamecomplete && deathcounter==0){if(lccounter==0){lccounter=1;}levelComplete(w);}
			// The last step of the death sequence resets the character for a new life.
			if(deathcounter==1){deathcounter=0;levelInit();}
		}
		if(paused){
			drawText(w,new String[]{langT[3]},new Font[]{smallFont},false,getWidth()/2,20,new int[]{153,204,255},new int[]{0,0,0});
			// Cheats take effect on the next paint while paused. Level-skip cheats set
			// currentlevel one below the target because levelComplete adds 1; for example, cheat 3
			// sets 5 and leads to level 6. The three-life cheat works once per canvas.
			if(cheatnum>0){
				if(cheatnum==1&&!usedlifecheat){cheatnum=0;lives+=3;usedlifecheat=true;updateStatus=true;}
				if(cheatnum==2){cheatnum=0;levelCompleteNext=true;}
				if(cheatnum==3){cheatnum=0;currentlevel=5;levelCompleteNext=true;}
				if(cheatnum==4){cheatnum=0;currentlevel=6;levelCompleteNext=true;}
				if(cheatnum==5){cheatnum=0;currentlevel=7;levelCompleteNext=true;}
				if(cheatnum==6){cheatnum=0;currentlevel=8;levelCompleteNext=true;}
				if(cheatnum==7){cheatnum=0;currentlevel=9;levelCompleteNext=true;}
				if(cheatnum==8){cheatnum=0;lives+=30;updateStatus=true;}
				drawText(w,new String[]{"Cheat Activated"},new Font[]{smallFont},false,getWidth()/2,30,new int[]{153,204,255},new int[]{0,0,0});
				cheatnum=0;
			}
		}
		// Cheat completion waits until the game is unpaused.
		if(lccounter==0&&levelCompleteNext&&!paused){
			levelCompleteNext=false;
			lccounter=1;
			levelComplete(w);
		}
	}

	/**
	 * A new death only counts when none is in progress and pickups remain. Lives can reach -1, and
	 * drawPenguin then ends the game.
	 */
	public void playerdied(){
		if(deathcounter==0 && fruittocollect>0){
			lives--;
			if(lives>=0){
				updateStatus=true;
			}
			CTRLUP = false;
			CTRLDOWN = false;
			CTRLLEFT = false;
			CTRLRIGHT = false;
			CTRLGAMEA = false;
			CTRLGAMEB = false;
			deathcounter=55;
			playSound(deadMelody);
			vibrate(50,1000);
		}
	}

	/**
	 * Starts a new thread only if there is none or the old one has finished; otherwise it just
	 * sets running. The loop in run is controlled by paused.
	 */
	public void start(){
		if(instance == null || (!running && !instance.isAlive())) {
			instance = new Thread(this);
			running = true;
			instance.start();
		}else if(instance.isAlive()) running = true;
	}

	public void pause(){
		// Records the pause start only once. run later moves startTime forward by the paused time;
		// for example, a 30-second pause adds 30000 ms, so the timer picks up where it stopped.
		if(pausedTime==0)pausedTime=new Date().getTime();
		running = false;
		if(!dead && !won){
			keyPressed = false;
		}
	}

	public void destroy(){
		running = false;
		instance = null;
	}

	public void hideNotify(){
		pause();
	}

	/**
	 * Clears all held inputs, so a key released while the canvas was hidden does not stay pressed.
	 */
	public void showNotify(){
    	CTRLUP = false;
    	CTRLLADDER = false;
    	CTRLDOWN = false;
    	CTRLLEFT = false;
    	CTRLRIGHT = false;
    	CTRLJUMPL=false;
    	CTRLJUMPR=false;
    	CTRLJUMP=false;
		start();
	}

	/**
	 * Plays the win sound and sleeps the calling thread for 5 seconds; levelComplete calls it from
	 * paint. currentlevel has already been raised, so finishing level 10 gives 11, which is above
	 * numlevels and starts the ending.
	 */
	public void won(){
		won = true;
		try{
			playSound(wonMelody);
			repaint();
			Thread.sleep(5000);
			if(currentlevel<=numlevels){
				commandListener.commandAction(LEVEL_ENDED, this);
			}else{
				gamecomplete=true;
			}
		}catch(Exception e){}
	}

	/**
	 * Draws the visible 14x13 tile window. The sub-tile scroll comes from the remainders; for
	 * example, xOffSet 23 starts at column 2 drawn at x -3. Rows outside 0 to 19 and columns from
	 * 100 up are skipped.
	 */
	public void drawBackBuffer(){
		bg.setClip(0,0,screenWidth,screenHeight);
		bg.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE));
		bg.setColor(153,204,255);
		bg.fillRect(0,0,screenWidth,getHeight());
		for(int col=0;col<14;col++){
			for(int q=0;q<13;q++){
				if(yOffSet/10+q<20 && yOffSet/10+q>-1 && xOffSet/10+col<100){
					if(map[xOffSet/10+col][yOffSet/10+q]!=0 && map[xOffSet/10+col][yOffSet/10+q]<100){
						bg.drawImage(tiles[map[xOffSet/10+col][yOffSet/10+q]],col*10-xOffSet%10,q*10-yOffSet%10,Graphics.TOP|Graphics.LEFT);
					}
					if(map[xOffSet/10+col][yOffSet/10+q]==40){
						// Tile 40 is drawn again with animation frame 40+scenerycycle, which is
						// 40, 41 or 42.
						bg.drawImage(tiles[40+scenerycycle],col*10-xOffSet%10,q*10-yOffSet%10,Graphics.TOP|Graphics.LEFT);
					}
				}
			}

		}
	}

	/**
	 * Runs the logic loop roughly every 100 ms. At level start it shows the intro for 2 seconds.
	 * After that, movement and the clock advance only once a key has been pressed.
	 */
	public void run() {
		while (!paused) {
			try {
				if(start){
					repaint();
					Thread.sleep(2000);
					start=false;
					repaint();
				}

				if(!levelClear && !gameover && keyPressed){
					if(xOffSet<=-760)xOffSet+=700;
					if(deathcounter==0 && eogcounter==0)control();
					jumpRoutine();
					// A clock that starts now has no running time for an earlier pause to move.
					if(startTime==0){startTime=new Date().getTime();pausedTime=0;}
					if(pausedTime>0){
						startTime+=new Date().getTime()-pausedTime;
						pausedTime=0;
					}
					lastTime=timer;
					// For example, with timelimit 999 and 12.5 seconds elapsed, timer is 999-12 =
					// 987.
					timer = timelimit-(int)((new Date().getTime()-startTime)/1000);
					if(timer<poweruptimer)poweruptype=0;
					// The status bar is redrawn only when the displayed second changes.
					if(timer<lastTime)updateStatus=true;
					if(lccounter==0 && fruittocollect>0){
						collisionScenery();
					}
					drawBackBuffer();
					// repaint
					repaint();
					scenerycycle++;
					// Cycles 0, 1, 2 to animate tile 40 in drawBackBuffer.
					if(scenerycycle>2)scenerycycle=0;
					Thread.sleep(100);
				}
			} catch (InterruptedException ex) {

			}
		}
	}
	
	/**
	 * While paused, it keeps a sliding window of the last eight key codes and compares it with
	 * each row of cheatArrays. Movement flags are set from both game actions and number keys, so
	 * either layout works. Setting keyPressed lets run begin its logic ticks.
	 */
	protected void keyPressed(int keyCode) {
		int gameAction=getGameAction(keyCode);
		if(paused){
			cheatVector.addElement(new Integer(keyCode));
			// Keeps at most eight entries by dropping the oldest.
			if(cheatVector.size()>8)cheatVector.removeElementAt(0);
			if(cheatVector.size()==8){
				Integer[] lastKeys=new Integer[8];
				cheatVector.copyInto(lastKeys);
				boolean matches=true;
				for(int q=0;q<cheatArrays.length;q++){
					matches=true;
					for(int w=0;w<8;w++){
						if(lastKeys[w].intValue()!=cheatArrays[q][w])matches=false;
					}
					if(matches){
						cheatnum=q+1;
						repaint();
					}
				}
			}
		}

		keyPressed = true;
		switch (gameAction){
		case UP:
			CTRLLADDER=true;
			break;
		case DOWN:
			CTRLDOWN=true;
			break;
		case LEFT:
			CTRLLEFT=true;
			break;
		case RIGHT:
			CTRLRIGHT=true;
			break;

		}

		switch (keyCode){
		case -7://soft key opens the menu
			commandListener.commandAction(DISPLAY_MENU,this);
			break;
		case KEY_NUM1:
			CTRLJUMPL=true;
			break;
		case KEY_NUM2:
			CTRLLADDER=true;
			break;
		case KEY_NUM3:
			CTRLJUMPR=true;
			break;
		case KEY_NUM4:
			CTRLLEFT=true;
			break;
		case KEY_NUM5:
			CTRLJUMP=true;
			break;
		case KEY_NUM6:
			CTRLRIGHT=true;
			break;
		case KEY_NUM8:
			CTRLDOWN=true;
			break;
		}
	}

	/**
	 * Clears the same flags that keyPressed sets, for both game actions and number keys.
	 */
	protected void keyReleased(int keyCode){
		int gameAction=getGameAction(keyCode);
		switch (gameAction){
		case UP:
			CTRLLADDER=false;
			break;
		case DOWN:
			CTRLDOWN=false;
			break;
		case LEFT:
			CTRLLEFT=false;
			break;
		case RIGHT:
			CTRLRIGHT=false;
			break;
		}

		switch (keyCode){
		case KEY_NUM1:
			CTRLJUMPL=false;
			break;
		case KEY_NUM2:
			CTRLLADDER=false;
			break;
		case KEY_NUM3:
			CTRLJUMPR=false;
			break;
		case KEY_NUM4:
			CTRLLEFT=false;
			break;
		case KEY_NUM5:
			CTRLJUMP=false;
			break;
		case KEY_NUM6:
			CTRLRIGHT=false;
			break;
		case KEY_NUM8:
			CTRLDOWN=false;
			break;
		}
	}
	
}
