/*
 * Models one grid-walking enemy: the constructor picks speed, damage, score, timer and AI mode
 * from a numeric id and binds six animation frames from lazily loaded static sprite sheets.
 * update() draws and animates the current frame. step() handles kills from hazards or explosions,
 * slides the enemy pixel by pixel toward its goal tile, and, once ready, lets its AI mode choose
 * the next goal. Positions are held both as 1-based tiles and as pixels, and after moving step()
 * re-derives the tiles from the pixels. Cell tests read shared grid state in GridUnit,
 * MainCanvas.board and MonsterSpec, path-following writes PathFinder.map and reads
 * PathFinder.path, and the static directionOpen, game and sheet references are shared by every
 * enemy.
 */
package game;

import engine.core.sprite.anim.Logger;
import engine.core.sprite.anim.SpriteData;
import framework.core.graphics.layer.LayerItem;
import engine.core.anim.api.SheetProvider;
import engine.core.res.ResourcePack;
import engine.core.ui.Dialogs;
import engine.core.ui.Display2;
import st.Stage;

public final class Enemy implements LayerItem, SheetProvider {
    
    /* Directions */
    private static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;
    /* AI Modes */
    private static final int PATROL = 1, RANDOM = 2, ATTACK = 3;
    
    /* Static Variables */
    private static SpriteData enemySheet = null, enemyAltSheet = null, npcSheet = null;
    
	/**
	 * Shared by all enemies and reassigned from Effects.gameScreen by each constructor; its
	 * mapView.info supplies the tile size used to convert between tiles and pixels.
	 */
	private static GameScreen game = null;
    /**
     * Set from Effects.resources by the first constructor; loadSprite and the dead and NPC frames
     * take their sheet image and frame rectangles from it, so it must be set before any frame is
     * built.
     */
    private static ResourcePack palette = null;

    /* Member Variables */
	public Logger currentSprite;
	/**
	 * Built by getFrame with animation indexes 0 to 5 in the order idle, walk, chase, down, up,
	 * side.
	 */
	private Logger downSprite, upSprite, sideSprite, idleSprite, walkSprite, chaseSprite;
	public Logger deadSprite;
    /**
     * 1-based tile coordinates; step() recomputes them from the pixel position, rounding to the
     * nearest tile.
     */
    public int tileX, tileY;
	/**
	 * Equals the tile when at rest; tryDirection moves it one cell, and step() may pull it back
	 * when GridUnit reports the goal occupied.
	 */
	public int goalX, goalY;//current target tile
    /**
     * pixelX is the column centre, tileX*tileW - tileW/2, and pixelY is tileY*tileH, so with
     * 16-pixel tiles tile (3,2) sits at pixel (40,32).
     */
    private int pixelX, pixelY;
    /**
     * Holds UP, DOWN, LEFT or RIGHT; the initial 1 is DOWN.
     */
    public int direction = 1;//current direction
    public boolean eaten;
    private int speed = 1;
    private int damage = 1;
    /**
     * Divided by 5 in the constructor and passed to GameScreen.uiManager.grantItem once the death
     * animation has finished.
     */
    private int timer = 10;
    public int scoreValue = 100;
	public Bounds hitBox;
	/**
	 * PATROL, RANDOM or ATTACK, fixed by the enemy id.
	 */
	private int aiMode;
	/**
	 * The player must be closer than this on both axes for an ATTACK enemy to path-find; 5 above
	 * level 10, else 4.
	 */
	private int sightRange = 4;
	/**
	 * Static scratch array shared by every enemy; each AI routine refills all four entries before
	 * reading them.
	 */
	private static boolean[] directionOpen = {true, true, true, true};
	/**
	 * Starts above 30 so isReady() is true on the first step; reset to 0 when a blocked enemy
	 * picks a new direction, which pauses it for about 30 steps.
	 */
	private int stepCounter = 1000;

	
	/* Constructor */
	public Enemy(int enemyID, int x, int y) {
		// Ids 1 to 15 each select a fixed stat set; any other id logs an error, uses default stats
		// and is rewritten to 1, so its frames come from id 1's tiles.
		switch (enemyID){
		  case 1:
			speed = 3;
			damage = 5;
			timer = 270;
			scoreValue = 27;
			aiMode = RANDOM;
			break;
		  case 2:
			speed = 2;
			damage = 3;
			timer = 135;
			scoreValue = 13;
			aiMode = ATTACK;
			break;
		  case 3:
			speed = 2;
			damage = 5;
			timer = 300;
			scoreValue = 30;
			aiMode = ATTACK;
			break;
		  case 4:
			speed = 3;
			damage = 3;
			timer = 95;
			scoreValue = 9;
			aiMode = PATROL;
			break;
		  case 5:
			speed = 2;
			damage = 5;
			timer = 240;
			scoreValue = 24;
			aiMode = PATROL;
			break;
		  case 6:
			speed = 1;
			damage = 4;
			timer = 160;
			scoreValue = 16;
			aiMode = RANDOM;
			break;
		  case 7:
			speed = 2;
			damage = 3;
			timer = 115;
			scoreValue = 11;
			aiMode = RANDOM;
			break;
		  case 8:
			speed = 3;
			damage = 2;
			timer = 45;
			scoreValue = 4;
			aiMode = PATROL;
			break;
		  case 9:
			speed = 3;
			damage = 1;
			timer = 20;
			scoreValue = 2;
			aiMode = RANDOM;
			break;
		  case 10:
			speed = 3;
			damage = 2;
			timer = 75;
			scoreValue = 7;
			aiMode = RANDOM;
			break;
		  case 11:
			speed = 1;
			damage = 2;
			timer = 60;
			scoreValue = 6;
			aiMode = RANDOM;
			break;
		  case 12:
			speed = 1;
			damage = 4;
			timer = 185;
			scoreValue = 18;
			aiMode = PATROL;
			break;
		  case 13:
			speed = 2;
			damage = 4;
			timer = 210;
			scoreValue = 21;
			aiMode = ATTACK;
			break;
		  case 14:
			speed = 1;
			damage = 1;
			timer = 30;
			scoreValue = 3;
			aiMode = ATTACK;
			break;
		  case 15:
			speed = 1;
			damage = 1;
			timer = 30;
			scoreValue = 3;
			aiMode = RANDOM;
			break;
		  default:
		    System.out.println("error:enemy id "+enemyID);
			enemyID = 1;
			speed = 2;
			damage = 1;
			timer = 10;
			scoreValue = 1;
			aiMode = RANDOM;
			break;
		}
			
		// Example: id 1 has timer 270, stored as 54; id 9's 20 becomes 4.
		timer /= 5;
		sightRange = GameScreen.levelId > 10 ? 5 : 4;
		// game must be set before setPosition and the hit box below, both of which read
		// game.mapView.
		game = Effects.gameScreen;
		eaten = false;
		
		// The sheets are static, so only the first enemy built loads them and later enemies reuse
		// them.
		if (npcSheet == null){//load these sprite sheets
			npcSheet = new SpriteData(this, "npcdata", 40);	
		}
		if (enemySheet == null){
			enemySheet = new SpriteData(this, "enemydata", 40);
		}
		if (enemyAltSheet == null){
			enemyAltSheet = new SpriteData(this, "enemydata", 40);
		}
		
		if (palette == null){
			palette = Effects.resources;
		}

        // Must follow the palette assignment, because loadSprite reads palette.
        idleSprite  = this.getFrame(enemyID, 0);
        walkSprite  = this.getFrame(enemyID, 1);
		chaseSprite = this.getFrame(enemyID, 2);
        downSprite  = this.getFrame(enemyID, 3);
        upSprite    = this.getFrame(enemyID, 4);
        sideSprite  = this.getFrame(enemyID, 5);
        // The death frame is tile 85 for every id.
        deadSprite = new Logger(this.enemyAltSheet, 85, 0);
		deadSprite.bindPicture(palette.getSheetImage(), palette.getFrameRect(85));
		// Sets tile, goal and pixel position before the hit box is built from pixelX and pixelY.
		this.setPosition(x,y);
		currentSprite = idleSprite;
		// The box is 18 by 12 pixels, its left edge a quarter tile left of pixelX and its top 12
		// pixels above pixelY; step() later repositions it at pixelX-9.
		hitBox = new Bounds(this.pixelX-(game.mapView.info.tileW>>2), this.pixelY-12, 18, 12);
	}
	
	/**
	 * The tile number is 6*(enemyID-1)+1+animation, so each id owns six consecutive tiles; for id
	 * 3 and animation 2 that is 13+2=15. Id 15 ignores animation and gets NPC tile 174, and the
	 * default branch reuses id 2's tiles.
	 */
	private Logger getFrame(int enemyID, int animation){
		switch(enemyID){
		  case 1:
			return loadSprite(1+animation);
		  case 2:
			return loadSprite(7+animation);
		  case 3:
			return loadSprite(13+animation);
		  case 4:
			return loadSprite(19+animation);
		  case 5:
			return loadSprite(25+animation);
		  case 6:
			return loadSprite(31+animation);
		  case 7:
			return loadSprite(37+animation);
		  case 8:
			return loadSprite(43+animation);
		  case 9:
			return loadSprite(49+animation);
		  case 10:
			return loadSprite(55+animation);
		  case 11:
			return loadSprite(61+animation);
		  case 12:
			return loadSprite(67+animation);
		  case 13:
			return loadSprite(73+animation);
		  case 14:
			return loadSprite(79+animation);
		  case 15: {
 			Logger npcFrame = new Logger(npcSheet, 174, 0);
			npcFrame.bindPicture(palette.getSheetImage(), palette.getFrameRect(174));
			return npcFrame;
		  }
		  default:
			return loadSprite(7+animation);	
		}	
	}
		
	public final ResourcePack getPicSheet(int col, int row){
		return GameScreen.player.getPack(col, row);
	}
	
	/**
	 * Needs enemySheet and palette loaded first; the Logger is built on the enemy sheet while its
	 * picture and frame rectangle come from palette at the same tile number.
	 */
	private static Logger loadSprite(int tileNumber) {
        Logger frame = new Logger(enemySheet, tileNumber, 0);
		frame.bindPicture(palette.getSheetImage(), palette.getFrameRect(tileNumber));
		return frame;
	}
	
	/* Methods */
	public final void setPosition(int x, int y) {
		// Setting the goal to the current tile leaves the enemy at rest, which tryDirection
		// requires before it accepts a new direction.
		this.tileX = x;
		this.tileY = y;
		this.setTarget(tileX, tileY);
		this.pixelX = tileX * game.mapView.info.tileW - game.mapView.info.tileW / 2;
		this.pixelY = tileY * game.mapView.info.tileH;
	}
	
	private void setTarget(int newX, int newY){
		goalX = newX;
		goalY = newY;
	}
	
	public final int getPixelY(){
		return pixelY;
	}
	
	public final void update() {
		// x and y are screen coordinates for drawing, while the visibility test takes the map
		// pixel position and the frame size as both width and height.
		int x = TileMap.toScreenX(this.pixelX);
		int y = TileMap.toScreenY(this.pixelY);
		
        if (TileMap.isOnScreen(this.pixelX, this.pixelY, currentSprite.getSize(), currentSprite.getSize())){
			// Only RIGHT (3) is drawn mirrored; LEFT uses the side frame unmirrored.
			if (direction == 3){
				currentSprite.draw(x, y, 20, 2, -1);//mirrored
			}else{
				currentSprite.draw(x, y, 20, 0, -1);	
			}
        }
		// On each update after the death frame has finished, the item grant is issued for this
		// tile's zero-based index (tileY-1)*cols + tileX-1 with the scaled timer.
		if (currentSprite == deadSprite){
			if (currentSprite.isFinished()){
				GameScreen.uiManager.grantItem((this.tileY-1) * MainCanvas.board.mapView.info.cols + this.tileX-1, this.timer);
			}
		}
		//update
		if (!Dialogs.isOpen() && GameScreen.currentMode != 13){
			currentSprite.update();
		}
	}

	public final void step() {
		// Order matters: early exits, the hazard hit, movement toward the goal, tile
		// recomputation, frame choice, the explosion check, then AI and finally the player-contact
		// test; a kill returns before AI and contact damage.
		if (eaten){
			return;//enemy is eaten
		}
		if (!ScriptRunner.controlsEnabled){
			return;
		}
		if (ScriptRunner.scrolling){
			return;//don't update when scrolling
		}
		
		// A hazard flag on this cell kills the enemy: the flag is cleared, the cell's explosion
		// value set to 1, the kill and score recorded, and the death frame shown.
		if (GridUnit.hazardFlags[(this.tileY-1) * MainCanvas.board.mapView.info.cols + this.tileX-1] == true){
			//enemy was hit
            GridUnit.hazardFlags[(this.tileY-1) * MainCanvas.board.mapView.info.cols + this.tileX-1] = false;
            //set explosion
            GridUnit.explosionMap[(this.tileY-1) * MainCanvas.board.mapView.info.cols + this.tileX-1] = 1;
            Stage.recordKill();
            Stage.shardBonus += this.scoreValue;
            this.eaten = true;//initialize eaten sequence
            currentSprite = deadSprite;//set dead animation
            return;
        }
        // Movement runs only while isReady(); each case moves speed pixels per step until the
        // pixel position reaches the goal tile's pixel.
        if (isReady()){
  		switch (direction){
		  case UP:
			// When GridUnit reports the goal cell occupied, the enemy snaps back to the tile below
			// and makes it the goal; when it reports the cell below the goal occupied, it snaps
			// onto the goal; otherwise it moves up by speed.
			if (pixelY > goalY * game.mapView.info.tileH){
				if (GridUnit.isOccupied(goalX, goalY)){
					pixelY = (goalY+1) * game.mapView.info.tileH;
					tileY = ++goalY;
                 }else if (GridUnit.isOccupied(goalX, goalY+1)){
                    pixelY = goalY * game.mapView.info.tileH;
                     tileY = goalY;
                 }else{
		  			pixelY -= speed;
				}
			}
			break;
		  // Same rule as UP with the neighbours above and below swapped.
		  case DOWN:
			if (pixelY < goalY * game.mapView.info.tileH){
				if (GridUnit.isOccupied(goalX, goalY)){
					pixelY = (goalY-1) * game.mapView.info.tileH;
					tileY = --goalY;
                }else if (GridUnit.isOccupied(goalX, goalY-1)){
                    pixelY = goalY * game.mapView.info.tileH;
                    tileY = goalY;
                }else{
					pixelY += speed;
				}
			 }
			 break;
		  // LEFT and RIGHT apply the same rule on the x axis, checking the cell being left in the
		  // current row tileY.
		  case LEFT:
			if (pixelX > goalX * game.mapView.info.tileW - game.mapView.info.tileW / 2){
				if (GridUnit.isOccupied(goalX, goalY)){
					pixelX = (goalX+1) * game.mapView.info.tileW - game.mapView.info.tileW / 2;
					tileX = ++goalX;
                 }else if (GridUnit.isOccupied(goalX+1, tileY)){
                    pixelX = goalX * game.mapView.info.tileW - game.mapView.info.tileW / 2;
                     tileX = goalX;
                }else{
					pixelX -= speed;
				 }
			}
			break;
		  case RIGHT:
			if (pixelX < goalX * game.mapView.info.tileW - game.mapView.info.tileW / 2){
				if (GridUnit.isOccupied(goalX, goalY)){
					pixelX = (goalX-1) * game.mapView.info.tileW - game.mapView.info.tileW / 2;
					tileX = --goalX;
                }else if (GridUnit.isOccupied(goalX-1, tileY)){
                    pixelX = goalX * game.mapView.info.tileW - game.mapView.info.tileW / 2;
                    tileX = goalX;
                 }else{
					pixelX += speed;
				}
			}
			break;
		  }
        }
        // Rounds pixels to the nearest tile, halves rounding down: with tileW 16, pixelX 35 gives
        // 43/16=2 with remainder 11 > 8, so tileX 3; pixelX 40 gives 48/16=3 with remainder 0, so
        // 3.
        tileX = (pixelX + game.mapView.info.tileW / 2) / game.mapView.info.tileW;
		tileY = pixelY / game.mapView.info.tileH;

		if ((pixelX + game.mapView.info.tileW / 2) % game.mapView.info.tileW > game.mapView.info.tileW / 2){
			tileX++;
		}
		// Same for rows: with tileH 16, pixelY 40 gives 2 (remainder 8 is not above 8) and pixelY
		// 41 gives 3.
		if (pixelY % game.mapView.info.tileH > game.mapView.info.tileH / 2){
			tileY++;
		}

		// On exact arrival at the goal pixel the frame switches by direction: walk for UP, idle
		// for DOWN, chase for sideways.
		if (pixelX == goalX * game.mapView.info.tileW - game.mapView.info.tileW / 2 && pixelY == goalY * game.mapView.info.tileH) {
			//figure out which sprite to use
			switch (direction){
			  case UP:
				currentSprite = walkSprite;
				break;
			  case DOWN:
				currentSprite = idleSprite;
				break;
			  case LEFT:
			  case RIGHT:
				currentSprite = chaseSprite;
				break;
			}
		}
		
		this.hitBox.x = this.pixelX - 9;
		this.hitBox.y = this.pixelY - 12;
		
		//check if enemy is eaten
		boolean enemyEaten = false;
		// The enemy is eaten when its own cell has a fresh (nonzero, below 3) explosion value.
		if (GridUnit.explosionMap[(this.tileY-1) * MainCanvas.board.mapView.info.cols + this.tileX-1] < 3){
			if (GridUnit.explosionMap[(this.tileY-1)*MainCanvas.board.mapView.info.cols+this.tileX-1] != 0){
				enemyEaten = true;
			}
		}
		// Counts the kill for a live enemy, then the death frame takes over and the rest of the
		// step is skipped.
		if (enemyEaten == true && !this.eaten){
			Stage.recordKill();
			Stage.shardBonus += this.scoreValue;
			this.eaten = true;//initialize eaten sequence
			currentSprite = deadSprite;//set dead animation
			return;
		}
		
		// Incremented after the movement check, so after a reset to 0 AI decisions resume on the
		// 31st step and movement one step later.
		stepCounter++;
		if (isReady()){
			aiSwitch:
			switch (aiMode){
			  // PATROL keeps going straight while the next cell passes canMoveTo; otherwise it
			  // draws random directions until one is open, or stops drawing if none is, and tries
			  // that one.
			  case PATROL:
				//keep the current direction while the next cell is free
				if (this.isAligned()){
					switch(direction){
					case UP:
						if (canMoveTo(tileX,tileY-1)){
							tryDirection(direction);
							break aiSwitch;
						}
						break;
					case DOWN:
						if (canMoveTo(tileX,tileY+1)){
							tryDirection(direction);
							break aiSwitch;
						}
						break;
					case LEFT:
						if (canMoveTo(tileX-1,tileY)){
							tryDirection(direction);
							break aiSwitch;
						}
						break;
					case RIGHT:
						if (canMoveTo(tileX+1,tileY)){
							tryDirection(direction);
							break aiSwitch;
						}
						break;
					}
					stepCounter = 0;
					directionOpen[UP]    = canMoveTo(tileX, tileY-1);
					directionOpen[DOWN]  = canMoveTo(tileX, tileY+1);
					directionOpen[LEFT]  = canMoveTo(tileX-1, tileY);
					directionOpen[RIGHT] = canMoveTo(tileX+1, tileY);
					// The loop ends when the draw hits an open direction; with none open it breaks
					// and keeps the current direction, which the switch below then rejects.
					while (!directionOpen[direction]){
						direction = Display2.randomInt(UP,RIGHT);
						if (!directionOpen[UP] && !directionOpen[DOWN] && !directionOpen[LEFT] && !directionOpen[RIGHT]){
							break;//no directions open
						}
					}
					switch (direction){
					case UP:
						if (canMoveTo(tileX, tileY-1)){
							tryDirection(direction);
						}
						break;
					case DOWN:
						if (canMoveTo(tileX, tileY+1)){
							tryDirection(direction);
						}
						break;
					case LEFT:
						if (canMoveTo(tileX-1, tileY)){
							tryDirection(direction);
						}
						break;
					case RIGHT:
						if (canMoveTo(tileX+1, tileY)){
							tryDirection(direction);
						}
						break;
					}
				}
				break;
			  // RANDOM enemies use chase(), which avoids occupied cells, above level 10, and
			  // chooseDirection(), which avoids threatened cells, otherwise.
			  case RANDOM:
				 if (GameScreen.levelId > 10){
					 chase();
				 }else{
					 chooseDirection();
				 }
				 break;
			  case ATTACK:
			  	 // Above level 10, an aligned ATTACK enemy standing on an occupied cell first
			  	 // tries to step to an open, unoccupied neighbour; if that succeeds the AI is done
			  	 // for this step.
			  	 if (GameScreen.levelId > 10){
					if (isAligned()){
					  if (isOccupied(tileX, tileY)){
						 //find an open direction
						 directionOpen[UP]    = isOpen(tileX, tileY-1) && !this.isOccupied(tileX, tileY-1) ? true : false;
						 directionOpen[DOWN]  = isOpen(tileX, tileY+1) && !this.isOccupied(tileX, tileY+1) ? true : false;
						 directionOpen[LEFT]  = isOpen(tileX-1, tileY) && !this.isOccupied(tileX-1, tileY) ? true : false;
						 directionOpen[RIGHT] = isOpen(tileX+1, tileY) && !this.isOccupied(tileX+1, tileY) ? true : false;
					  	while (!directionOpen[direction]){
					  		direction = Display2.randomInt(0,3);
							if (directionOpen[UP] || directionOpen[DOWN] || directionOpen[LEFT] || directionOpen[RIGHT]){
								continue;
							}else{
								if (this.isOccupied(tileX, tileY)){
									break;
								}else{
					  				break aiSwitch;//no directions open
								}
							}
						}
						switch (direction){
						 case UP:
							if (isOpen(tileX, tileY-1)){
								tryDirection(direction);
								break aiSwitch;
							}
							break;
						  case DOWN:
							if (isOpen(tileX, tileY+1)){
								tryDirection(direction);
								break aiSwitch;
							}
							break;
						  case LEFT:
							if (isOpen(tileX-1, tileY)){
								tryDirection(direction);
								break aiSwitch;
							 }
							break;
						  case RIGHT:
							if (isOpen(tileX+1, tileY)){
								tryDirection(direction);
								break aiSwitch;
							}
							break;
						  }
					  }
					  // Out of sight means at least sightRange tiles away on either axis: with
					  // sightRange 5, a player 4 columns and 5 rows away sends the enemy to
					  // chase().
					  if (!(Math.abs(GameScreen.player.col-tileX) < sightRange && Math.abs(GameScreen.player.row-tileY) < sightRange)){
						chase();
					  }else{
					  	  //select move
						  if (GameScreen.player.col != tileX || GameScreen.player.row != tileY){
							  updateMap();
							  GameScreen.grid.findPath();
						  }
						  // pointY is the path's next zero-based column and pointX its zero-based
						  // row, and a row difference overrides a column one. Example: at tile
						  // (5,4) with point (3,3), column 4 < 5 gives LEFT and row 4 equals
						  // tileY, so LEFT stays.
						  if (PathFinder.path.pointY != -1){
								int pathDirection = -1;
								if (PathFinder.path.pointY+1 < tileX){
									pathDirection = LEFT;
								}else{
								if (PathFinder.path.pointY+1 > tileX){
									pathDirection = RIGHT;
								}
								}
								if (PathFinder.path.pointX+1 < tileY){
									pathDirection = UP;
								}else{
								if (PathFinder.path.pointX+1 > tileY){ 
									pathDirection = DOWN;
								}
								}
								// The move is taken only if the cell is open and unoccupied;
								// otherwise no goal is set this step.
								switch(pathDirection){
								  case UP:
								  	if (isOpen(tileX, tileY-1)){
								  		if (!isOccupied(tileX, tileY-1)){
							 	 			tryDirection(pathDirection);
								  		}
							 	 	}
							  		break;
								  case DOWN:
									if (isOpen(tileX, tileY+1)){
										if (!isOccupied(tileX, tileY+1)){
								  			tryDirection(pathDirection);
								  		}
								  	}
								  	break;
								  case LEFT:
								  	if (isOpen(tileX-1, tileY)){
								 		if (!isOccupied(tileX-1, tileY)){
							 	 			tryDirection(pathDirection);
								  		}
							 	 	}
								  	break;
								  case RIGHT:
								  	if (isOpen(tileX+1, tileY)){
								  		if (!isOccupied(tileX+1, tileY)){
							 	 			tryDirection(pathDirection);
								  		}
							 	 	}
								  	break;
								  }
							}
					  	}
					  }
					}else{
					// At level 10 or below the same plan runs with canMoveTo and isThreatened in
					// place of isOpen and isOccupied, and an out-of-sight enemy uses
					// chooseDirection().
					if (isAligned()){   
				  	if (isThreatened(tileX, tileY)){ 
						directionOpen[UP]    = canMoveTo(tileX, tileY-1) && !this.isThreatened(tileX, tileY-1) ? true : false;
					   	directionOpen[DOWN]  = canMoveTo(tileX, tileY+1) && !this.isThreatened(tileX, tileY+1) ? true : false;
					   	directionOpen[LEFT]  = canMoveTo(tileX-1, tileY) && !this.isThreatened(tileX-1, tileY) ? true : false;
					   	directionOpen[RIGHT] = canMoveTo(tileX+1, tileY) && !this.isThreatened(tileX+1, tileY) ? true : false;
					    	while (!directionOpen[direction]){
									direction = Display2.randomInt(UP,RIGHT);
									if (directionOpen[UP]   == true || directionOpen[DOWN]  == true || 
											directionOpen[LEFT] == true || directionOpen[RIGHT] == true){
										continue;
									}else{
										// Own cell occupied with no safe neighbour: keep the
										// current direction and let the switch test it with
										// canMoveTo alone.
										if (this.isOccupied(tileX, tileY)){
											break;
										}else{
											break aiSwitch;
										}
									}
								}
							 switch (direction){
							   case UP:
								 if (canMoveTo(tileX, tileY-1)){
									 tryDirection(direction);
									 break aiSwitch;
								 }
								 break;
							   case DOWN:
								 if (canMoveTo(tileX, tileY+1)){
									 tryDirection(direction);
									 break aiSwitch;
								 }
								 break;
							   case LEFT:
								 if (canMoveTo(tileX-1, tileY)){
									tryDirection(direction);
									break aiSwitch;
								  }
								  break;
							   case RIGHT:
								 if (canMoveTo(tileX+1, tileY)){
									 tryDirection(direction);
									 break aiSwitch;
								 }
								 break;
							  }
					  }
				  	  if (!(Math.abs(GameScreen.player.col-tileX) < sightRange && Math.abs(GameScreen.player.row-tileY) < sightRange)){
					  	 chooseDirection();
					  }else{
					  	  //select move
						  if (GameScreen.player.col != tileX || GameScreen.player.row != tileY){
							  updateMap();
							  GameScreen.grid.findPath();
						  }
						  if (PathFinder.path.pointY != -1){
								int pathDirection = -1;
								if (PathFinder.path.pointY+1 < tileX){
									pathDirection = LEFT;
								}else{
								if (PathFinder.path.pointY+1 > tileX){
									pathDirection = RIGHT;
								}
								}
								if (PathFinder.path.pointX+1 < tileY){
									pathDirection = UP;
								}else{
								if (PathFinder.path.pointX+1 > tileY){ 
									pathDirection = DOWN;
								}
								}
								switch(pathDirection){
								  case UP:
									if (canMoveTo(tileX, tileY-1)){
								 	  	if (!isThreatened(tileX, tileY-1)){
								  			tryDirection(pathDirection);
								  		}
								  	}
								  	break;
								  case DOWN:
									if (canMoveTo(tileX, tileY+1)){
								  		if (!isThreatened(tileX, tileY+1)){
									   		tryDirection(pathDirection);
									   	}
									}
								   	break;
								  case LEFT:
								 	if (canMoveTo(tileX-1, tileY)){
							 	 		if (!isThreatened(tileX-1, tileY)){
							 	 			tryDirection(pathDirection);
								  		}
							 	 	}
								  	break;
								  case RIGHT:
								  	if (canMoveTo(tileX+1, tileY)){
								 		if (!isThreatened(tileX+1, tileY)){
							 	 			tryDirection(pathDirection);
								  		}
							 	 	}
								  	break;
								}
						  }
					}
				}
			 }
			 break;
          }
        }
		
        //check if enemy touches the player
		if (Enemy.overlaps(this.hitBox, Effects.playerBounds)){
			GameScreen.player.takeHit(this.damage);
		}
	}

	private void tryDirection(int newDirection){
		// Acts only when tileX and tileY equal the goal, that is, at rest. Direction and frame
		// change even when the neighbour fails canMoveTo, but the goal then stays put.
		if (tileX == goalX && tileY == goalY){
			direction = newDirection;
			int col = 0, row = 0;
			switch (newDirection){
			case UP:
				currentSprite = upSprite;
				col = tileX;
				row = tileY - 1;
				break;
			case DOWN:
				currentSprite = downSprite;
				col = tileX;
				row = tileY + 1;
				break;
			case LEFT:
				currentSprite = sideSprite;
				col = tileX - 1;
				row = tileY;
				break;
			case RIGHT:
				currentSprite = sideSprite;
				col = tileX + 1;
				row = tileY;
				break;
			}
			if (canMoveTo(col, row)){
			//check if the spot is open.
			setTarget(col, row);
			}
		}
	}
	
	private boolean isReady(){
		// True once more than 30 steps have passed since stepCounter was last reset.
		if (stepCounter > 30){
			return true;
		}else{
			return false;
		}
	}
	
	private void chooseDirection(){
		// Keeps the current direction if the next cell is movable and not threatened; otherwise
		// resets stepCounter and draws random directions among the safe ones.
		if (!isAligned()){
			return;
		}
		switch(direction){
		case UP:
			if (canMoveTo(tileX,tileY-1)){
				if (!isThreatened(tileX,tileY-1)){
					tryDirection(direction);
					return;
				}
			}
			break;
		case DOWN:
			if (canMoveTo(tileX,tileY+1)){
				if (!isThreatened(tileX,tileY+1)){
					tryDirection(direction);
					return;
				}
			}
			break;
		case LEFT:
			if (canMoveTo(tileX-1,tileY)){
				if (!isThreatened(tileX-1,tileY)){
					tryDirection(direction);
					return;
				}
			}
			break;
		case RIGHT:
			if (canMoveTo(tileX+1,tileY)){
				if (!isThreatened(tileX+1,tileY)){
					tryDirection(direction);
					return;
				}
			}
			break;
		}
		stepCounter = 0;
		directionOpen[UP]    = (canMoveTo(tileX, tileY-1) && !isThreatened(tileX, tileY-1)) ? true : false;
		directionOpen[DOWN]  = (canMoveTo(tileX, tileY+1) && !isThreatened(tileX, tileY+1)) ? true : false;
		directionOpen[LEFT]  = (canMoveTo(tileX-1, tileY) && !isThreatened(tileX-1, tileY)) ? true : false;
		directionOpen[RIGHT] = (canMoveTo(tileX+1, tileY) && !isThreatened(tileX+1, tileY)) ? true : false;
		while (directionOpen[direction] == false){
			direction = Display2.randomInt(UP,RIGHT);
			if (directionOpen[UP] == true || directionOpen[DOWN] == true || directionOpen[LEFT] == true || directionOpen[RIGHT] == true){
				continue;
			}else{
				// With no safe neighbour, an enemy on an occupied cell keeps its direction and the
				// final switch checks only canMoveTo, so it may step into a threatened cell rather
				// than stay; on an unoccupied cell it stays.
				if (isOccupied(tileX, tileY)){
					break;
				}else{
					return;
				}
			}
		}
		switch (direction){
		  case UP:
			if (canMoveTo(tileX, tileY-1)){
				tryDirection(direction);
				return;
			}
			break;
		  case DOWN:
			if (canMoveTo(tileX, tileY+1)){
				tryDirection(direction);
				return;
			}
			break;
		  case LEFT:
			if (canMoveTo(tileX-1, tileY)){
				tryDirection(direction);
				return;
			 }
			break;
		  case RIGHT:
			if (canMoveTo(tileX+1, tileY)){
				tryDirection(direction);
				return;
			}
			break;
		  }
	  }
	
	
	private void chase(){
		// Same scheme as chooseDirection but judged by isOpen and isOccupied, and without
		// resetting stepCounter, so a blocked chaser does not pause.
		if (!isAligned()){
			return;
		}
		switch(direction){
		case UP:
			if (this.isOpen(tileX,tileY-1)){
				if (!this.isOccupied(tileX,tileY-1)){
					tryDirection(direction);
					return;
				}
			}
			break;
		case DOWN:
			if (this.isOpen(tileX,tileY+1)){
				if (!this.isOccupied(tileX,tileY+1)){
					tryDirection(direction);
					return;
				}
			}
			break;
		case LEFT:
			if (this.isOpen(tileX-1,tileY)){
				if (!this.isOccupied(tileX-1,tileY)){
					tryDirection(direction);
					return;
				}
			}
			break;
		case RIGHT:
			if (this.isOpen(tileX+1,tileY)){
				if (!this.isOccupied(tileX+1,tileY)){
					tryDirection(direction);
					return;
				}
			}
			break;
		}
		directionOpen[UP]    = this.isOpen(tileX, tileY-1) && !this.isOccupied(tileX, tileY-1) ? true : false;
		directionOpen[DOWN]  = this.isOpen(tileX, tileY+1) && !this.isOccupied(tileX, tileY+1) ? true : false;
		directionOpen[LEFT]  = this.isOpen(tileX-1, tileY) && !this.isOccupied(tileX-1, tileY) ? true : false;
		directionOpen[RIGHT] = this.isOpen(tileX+1, tileY) && !this.isOccupied(tileX+1, tileY) ? true : false;
		
		while (directionOpen[direction] == false){
			direction = Display2.randomInt(UP,RIGHT);
			if (directionOpen[UP] == true || directionOpen[DOWN] == true || directionOpen[LEFT] == true || directionOpen[RIGHT] == true){
				continue;
			}else{
				if (this.isOccupied(tileX, tileY)){
					break;
				}else{
					return;
				}
			}
		}
		switch (direction){
		  case UP:
			if (this.isOpen(tileX, tileY-1)){
				tryDirection(direction);
				return;
			}
			break;
		  case DOWN:
			if (this.isOpen(tileX, tileY+1)){
				tryDirection(direction);
				return;
			}
			break;
		  case LEFT:
			if (this.isOpen(tileX-1, this.tileY)){
				tryDirection(direction);
				return;
			 }
			break;
		  case RIGHT:
			if (this.isOpen(tileX+1, tileY)){
				tryDirection(direction);
				return;
			}
			break;
		  }
	  }

	
	
	private boolean isAligned(){
		// Only the axis of travel is checked: aligned means the pixel position has reached or
		// passed the goal pixel in the current direction, so an enemy at rest counts as aligned.
		boolean aligned = true;
		switch(direction){
		case UP:
			if (pixelY > goalY * game.mapView.info.tileH){
				aligned = false;
			}
			break;
		case DOWN:
			if (pixelY < goalY * game.mapView.info.tileH){
				aligned = false;
			}
			break;
		case LEFT:
			if (pixelX > goalX * game.mapView.info.tileW - game.mapView.info.tileW / 2){
				aligned = false;
			}
			break;
		case RIGHT:
			if (pixelX < goalX * game.mapView.info.tileW - game.mapView.info.tileW / 2){
				aligned = false;
			}
			break;
		}
		return aligned;
	}
	
	private void updateMap(){
		// Refreshes the grid just before GameScreen.grid.findPath(): 2 for cells canMoveTo
		// accepts, 3 for the rest, then 0 for this enemy's cell and 1 for the player's. The map is
		// zero-based, hence x+1, y+1 and the -1 offsets.
		for (int y = 0; y < game.mapView.info.rows; y++){
			for (int x = 0; x < game.mapView.info.cols; x++){
				if (canMoveTo(x+1,y+1)){
					PathFinder.map[y][x] = 2;
				}else{
					PathFinder.map[y][x] = 3;
				}
			}
		}
		PathFinder.map[this.tileY-1][this.tileX-1] = 0;
		PathFinder.map[GameScreen.player.row-1][GameScreen.player.col-1] = 1;
	}
	
	private static boolean isOccupied(int col, int row){
		boolean occupied = false;
		// Takes 1-based coordinates; a cell counts as occupied when GridUnit.reachable is set for
		// it or its explosion value is nonzero and at most 3.
		occupied = GridUnit.reachable[(row-1)*game.mapView.info.cols+(col-1)] || 
						((GridUnit.explosionMap[(row-1) * game.mapView.info.cols + (col-1)] <= 3 
						&& GridUnit.explosionMap[(row-1) * game.mapView.info.cols + (col-1)] != 0));
		
		return occupied;
	}
	
	private boolean isThreatened(int col, int row){
		// Only an occupied cell can be threatened; it is threatened when a selected unit reaches
		// it along a clear row or column per isTargetingLine, and the loop returns on the first
		// such unit.
		if (!isOccupied(col, row)) return false;
		boolean threatened = false;
		
		for (int i = 0; i < GameScreen.selectedCount; i++){
			if (GameScreen.selectedCells[i] != null){
				//check if target is possible
				boolean targetable = true;
				// A unit sharing neither row nor column with this enemy is skipped when
				// GridUnit.occupancy is set at either cell one step beside it, the side chosen by
				// where the unit lies relative to the enemy's tile.
				if (GameScreen.selectedCells[i].tileX != this.tileX && GameScreen.selectedCells[i].tileY != this.tileY){
					int targetX = GameScreen.selectedCells[i].tileX + (GameScreen.selectedCells[i].tileX < this.tileX ? -1 : 1);
					int targetY = GameScreen.selectedCells[i].tileY + (GameScreen.selectedCells[i].tileY < this.tileY ? -1 : 1);
					targetable = GridUnit.occupancy[GameScreen.selectedCells[i].tileY * MainCanvas.board.mapView.info.cols + targetX] || GridUnit.occupancy[targetY * MainCanvas.board.mapView.info.cols + GameScreen.selectedCells[i].tileX] ? false : true;
				}
				
				if (targetable){
					// Unit coordinates are zero-based, hence col-1 and row-1.
					threatened = isTargetingLine(GameScreen.selectedCells[i], col-1, row-1);
					if (threatened){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	//checks whether the unit reaches the zero-based cell without a solid tile in between
	private static boolean isTargetingLine(GridUnit unit, int col, int row){
		// Reach is limited to GridUnit.getStepLimit()-2 cells, so a limit of 6 allows a distance
		// of 4. The column scan covers both ends, the row scan stops before the larger column, and
		// any tile id other than -1 that is 4 or less blocks the line.
		if (unit.tileX != col && unit.tileY != row){
			return false;
		}
		if (unit.tileX == col){
			if (Math.abs(row - unit.tileY) > GridUnit.getStepLimit() - 2){
				return false;
			}
			int start = unit.tileY < row ? unit.tileY : row;
			int end = start + Math.abs(row - unit.tileY);
			for (int r = start; r <= end; r++){
				int cellId = getCell(col + 1, r + 1);
				if (cellId != -1 && cellId <= 4){
					return false;
				}
			}
			return true;
		}
		if (unit.tileY == row){
			if (Math.abs(col - unit.tileX) > GridUnit.getStepLimit() - 2){
				return false;
			}
			int start = unit.tileX < col ? unit.tileX : col;
			int end = start + Math.abs(col - unit.tileX);
			for (int c = start; c < end; c++){
				int cellId = getCell(c + 1, row + 1);
				if (cellId != -1 && cellId <= 4){
					return false;
				}
			}
			return true;
		}
		// Not reached: a unit sharing neither the row nor the column returned false above.
		return true;
	}
	
	private static boolean canMoveTo(int col, int row){
		// Takes 1-based coordinates and rejects, in order, cells past the right or bottom edge,
		// cells in MonsterSpec.blockedCells, ids accepted by Display2.inRange(id, 40, 45), solid
		// ids (not -1 and at most 4) and cells marked in GridUnit.occupancy. Cells left of or
		// above the map get -100 from getCell and fail the solid test.
		if (col > MainCanvas.board.mapView.info.cols || row > MainCanvas.board.mapView.info.rows){
			return false;//cell doesn't exist
		}
		if (MonsterSpec.blockedCells != null && MainCanvas.contains(MonsterSpec.blockedCells, (row-1)*MainCanvas.board.mapView.info.cols+col-1)){
			return false;//blocked cell
		}
		
		int currentCellId = getCell(col, row);
		
		if (Display2.inRange(currentCellId, 40,45)){
			return false;
		}
		
		if (currentCellId != -1){
			if (currentCellId <= 4){
				return false;
			}
		}
		if (GridUnit.occupancy[(row-1) * MainCanvas.board.mapView.info.cols + col-1]){
			return false;
		}
		return true;
	}
	
	public static boolean isOpen(int col, int row){
		// Same as canMoveTo except that it skips the Display2.inRange(id, 40, 45) test.
		if (col > MainCanvas.board.mapView.info.cols || row > MainCanvas.board.mapView.info.rows){
			return false;//cell doesn't exist
		}
		if (MonsterSpec.blockedCells != null && MainCanvas.contains(MonsterSpec.blockedCells, (row-1)*MainCanvas.board.mapView.info.cols+col-1)){
			return false;//blocked cell
		}
		int currentCellId = getCell(col, row);
		if (currentCellId != -1){
			if (currentCellId <= 4){
				return false;
			}
		}
		if (GridUnit.occupancy[(row-1) * MainCanvas.board.mapView.info.cols + col-1]){
			return false;
		}
		return true;
	}
	
	static int getCell(int colX, int rowY){
		// Converts 1-based coordinates to a row-major index into the map's tiles; coordinates
		// below 1 return -100, and upper bounds are left to callers.
		int tileIndex = -100;
		colX-=1;
		rowY-=1;

		if (colX>=0 && rowY>=0){
			tileIndex = MainCanvas.board.mapView.info.tiles[rowY * MainCanvas.board.mapView.info.cols + colX];
		}
		return tileIndex;
	}
	
	//Bounds Checker 
	public static boolean overlaps(Bounds bounds1, Bounds bounds2){
		// Centre-distance test with halved sizes: boxes overlap when centres are closer than half
		// the summed widths and heights. With widths 18 at x 0 and 10, a = 10 < 18; at x 0 and 18,
		// a = 18 and the edges only touch, so there is no overlap.
		int a = Math.abs((bounds1.x + (bounds1.width>>1)) - (bounds2.x + (bounds2.width>>1)));
		int b = Math.abs((bounds1.y + (bounds1.height>>1)) - (bounds2.y + (bounds2.height>>1)));
		
		if (a < ((bounds1.width + bounds2.width)>>1) && b < ((bounds1.height + bounds2.height)>>1)){
			return true;
		}else{
			return false;
		}
	}

}
