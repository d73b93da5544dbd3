package unnamed;

import java.util.Vector;

/**
 * Close-up of the board that Game draws in the inner area of its board frame (or over the whole
 * board while the frame is hidden). The view looks at a world map of the board: square 0 at the
 * bottom right, squares 1 to 9 along the bottom going left, 10 at the bottom left, then up the
 * left side, along the top and down the right side, as on the small board around it. World units
 * are 1/64 of a square's width, measured from the board centre; a side square is 64 by 128 units,
 * a corner 128 by 128, and the whole board 832 by 832. The two card decks lie inside the board at
 * DECK_X, DECK_Y[deck], with the dice spot between them, the points Game pans to with
 * animateCamera. The camera centre moves in world units, and a square is shown two sevenths of
 * the board frame wide.
 *
 * Game draws the dice, the card popup, the hint and the tokens on the board frame itself; this
 * view draws the squares, the decks and a large token per player, the walking token during the
 * walk, and the cage that drops on a token sent to jail.
 */
public class TrackView {
   /** Half the board side in world units: 9 squares of 64 plus two corners of 128, halved. */
   private static final int HALF = 416;
   private static final int CORNER = 128;
   private static final int UNIT = 64;
   private static final int TOKEN = 32;
   private static final int DECK_X = 41;
   private static final int[] DECK_Y = {-172, -36};

   private Game game;
   /** Camera centre in world units. */
   private int camX;
   private int camY;
   /**
    * Camera pan started by scrollTo or animateCamera: from fromX, fromY to toX, toY over panTotal
    * ms, of which panElapsed have passed. panTotal 0 means no pan is running.
    */
   private int fromX;
   private int fromY;
   private int toX;
   private int toY;
   private int panTotal;
   private int panElapsed;
   /**
    * Jail cage of each player: the square it stands on, -1 for none, and the ms of its drop still
    * to run. Game places it through the ids past the tokens, player + playerCount + 1.
    */
   private int[] cageSquare = {-1, -1, -1, -1};
   private int[] cageLeft = new int[4];
   /** Square names wrapped to the square width, built for namesScale pixels per square. */
   private Text[][] names;
   private int namesScale;
   /** World rectangle of the last worldRect call. */
   private int wx;
   private int wy;
   private int ww;
   private int wh;
   /** Token spot of the last tokenSpot call, world units. */
   private int spotX;
   private int spotY;
   /** Pixels per square width, the view centre on screen and the view rectangle of this paint. */
   private int scale;
   private int viewX;
   private int viewY;
   private Rect view = new Rect();
   /** Working rectangle: set by project, read by visible, drawn into by the draw methods. */
   private Rect rect = new Rect();
   /** Screen rectangle of the square being drawn. */
   private Rect square = new Rect();
   private Rect clipRect = new Rect();
   private Rect box = new Rect();

   public TrackView(GameCanvas host, Game game, GameState state) {
      this.game = game;
   }

   // Called in board load step 1: the name lines are built again on the next paint.
   public void init() {
      this.names = null;
   }

   public void release() {
      this.names = null;
   }

   // A new or loaded game: pans and cages of the last game are dropped. Game focuses the camera
   // just before.
   public void reset() {
      this.panTotal = 0;
      for (int i = 0; i < 4; i++) {
         this.cageSquare[i] = -1;
         this.cageLeft[i] = 0;
      }
   }

   public void tick(int deltaMs) {
      if (this.panTotal > 0) {
         this.panElapsed += deltaMs;
         if (this.panElapsed >= this.panTotal) {
            this.panTotal = 0;
            this.camX = this.toX;
            this.camY = this.toY;
         } else {
            this.camX = this.game.blendByPhase(this.fromX, this.toX, this.panElapsed, this.panTotal, 2);
            this.camY = this.game.blendByPhase(this.fromY, this.toY, this.panElapsed, this.panTotal, 2);
         }
      }
      // A cage goes once its player has left the square or sits in jail.
      for (int p = 0; p < 4; p++) {
         if (this.cageSquare[p] >= 0 && (GameState.getPlayer(p).position != this.cageSquare[p] || GameState.getPlayer(p).inJail())) {
            this.cageSquare[p] = -1;
         }
      }
   }

   /**
    * Milliseconds of one phase of a token animation on screen 39. The walk (step 3) lasts phase 1
    * before the token leaves, phase 2 per square and phase 3 after it lands; the jail move (step
    * 14) waits phase 1, drops the cage for phase 5 and holds it for phase 6. Game speeds screen 39
    * up itself while select is held and skips it with animations off, so the lengths are the
    * same for every player and setting. Phase 2 must not be 0, because Game divides by it.
    */
   public int duration(int player, int phase) {
      switch (phase) {
         case 1:
            return 300;
         case 2:
            return 250;
         case 3:
            return 400;
         case 5:
            return 600;
         case 6:
            return 900;
         default:
            return 0;
      }
   }

   public void focusSquare(int square) {
      this.panTotal = 0;
      worldRect(square);
      this.camX = this.wx + (this.ww >> 1);
      this.camY = this.wy + (this.wh >> 1);
   }

   public void scrollTo(int square, int ms) {
      worldRect(square);
      pan(this.wx + (this.ww >> 1), this.wy + (this.wh >> 1), ms);
   }

   // Pans to a point inside the board, in world units from the board centre.
   public void animateCamera(int x, int y, int ms) {
      pan(x, y, ms);
   }

   // Puts the jail cage of player id - playerCount - 1 on the square.
   public void placeToken(int square, int id) {
      int p = id - GameState.playerCount() - 1;
      this.cageSquare[p] = square;
      this.cageLeft[p] = 0;
   }

   // Drops the cage of player id - playerCount - 1 onto the square; msLeft is what is left of
   // phase 5, as Game counts it down.
   public void moveToken(int square, int id, int msLeft) {
      int p = id - GameState.playerCount() - 1;
      this.cageSquare[p] = square;
      this.cageLeft[p] = msLeft;
   }

   public void paint(Canvas2 g) {
      paintView(g, -1, 0);
   }

   /**
    * Walk frame: the current player's token is progressPct percent of the way from square to the
    * next square, and the camera is on it.
    */
   public void paintMoving(Canvas2 g, int square, int progressPct) {
      this.panTotal = 0;
      worldRect(square);
      int x0 = this.wx + (this.ww >> 1);
      int y0 = this.wy + (this.wh >> 1);
      worldRect((square + 1) % 40);
      this.camX = x0 + (this.wx + (this.ww >> 1) - x0) * progressPct / 100;
      this.camY = y0 + (this.wy + (this.wh >> 1) - y0) * progressPct / 100;
      paintView(g, square, progressPct);
   }

   private void pan(int x, int y, int ms) {
      // blendByPhase needs a total of at least 4.
      if (ms < 4) {
         this.panTotal = 0;
         this.camX = x;
         this.camY = y;
         return;
      }
      this.fromX = this.camX;
      this.fromY = this.camY;
      this.toX = x;
      this.toY = y;
      this.panElapsed = 0;
      this.panTotal = ms;
   }

   // Sets wx, wy, ww, wh to the square's world rectangle.
   private void worldRect(int square) {
      int side = square / 10;
      int i = square % 10;
      if (i == 0) {
         this.ww = this.wh = CORNER;
      } else if (side == 0 || side == 2) {
         this.ww = UNIT;
         this.wh = CORNER;
      } else {
         this.ww = CORNER;
         this.wh = UNIT;
      }
      int near = HALF - CORNER;
      if (side == 0) {
         this.wx = i == 0 ? near : near - i * UNIT;
         this.wy = near;
      } else if (side == 1) {
         this.wx = -HALF;
         this.wy = i == 0 ? near : near - i * UNIT;
      } else if (side == 2) {
         this.wx = i == 0 ? -HALF : -HALF + CORNER + (i - 1) * UNIT;
         this.wy = -HALF;
      } else {
         this.wx = near;
         this.wy = i == 0 ? -HALF : -HALF + CORNER + (i - 1) * UNIT;
      }
   }

   private int toScreenX(int x) {
      return this.viewX + ((x - this.camX) * this.scale >> 6);
   }

   private int toScreenY(int y) {
      return this.viewY + ((y - this.camY) * this.scale >> 6);
   }

   // Sets rect to the screen rectangle of a world rectangle.
   private void project(int x, int y, int w, int h) {
      int left = toScreenX(x);
      int top = toScreenY(y);
      this.rect.set(left, top, toScreenX(x + w) - left, toScreenY(y + h) - top);
   }

   private boolean visible() {
      return this.rect.x < this.view.x + this.view.width && this.rect.x + this.rect.width > this.view.x
            && this.rect.y < this.view.y + this.view.height && this.rect.y + this.rect.height > this.view.y;
   }

   /**
    * Draws the close-up. walkFrom is -1 for the still view; otherwise the current player's token
    * is drawn progress percent on from square walkFrom instead of at its square.
    */
   private void paintView(Canvas2 g, int walkFrom, int progress) {
      // The same inner area that Game clips to: the board less the frame of marker size.
      this.view.inset(this.game.boardRect, this.game.slots[0].width, this.game.slots[0].height);
      this.scale = this.game.boardRect.width * 2 / 7;
      this.viewX = this.view.x + (this.view.width >> 1);
      this.viewY = this.view.y + (this.view.height >> 1);
      if (this.names == null || this.namesScale != this.scale) {
         buildNames();
      }
      g.fillRect(this.view, 9458862);
      project(-HALF, -HALF, HALF * 2, HALF * 2);
      g.fillRect(this.rect, 0, 12574920);
      // The two decks, each drawn as a pile of two cards with its name.
      for (int deck = 0; deck < 2; deck++) {
         project(DECK_X - 80, DECK_Y[deck] - 48, 160, 96);
         if (visible()) {
            this.rect.x += 2;
            this.rect.y += 2;
            g.fillRect(this.rect, 0, 16777215);
            this.rect.x -= 2;
            this.rect.y -= 2;
            g.fillRect(this.rect, 0, 16777215);
            drawLines(g, this.names[40 + deck]);
         }
      }
      for (int i = 0; i < 40; i++) {
         worldRect(i);
         project(this.wx, this.wy, this.ww, this.wh);
         if (visible()) {
            drawSquare(g, i);
         }
      }
      // Tokens: the player after the current one first, so the current player's is on top. The
      // walking token leaves its square's stack. Jailed tokens come first, and the bars of the
      // cell go over them before the other tokens are drawn.
      int count = GameState.playerCount();
      for (int k = 0; k < count * 2; k++) {
         if (k == count) {
            drawBars(g);
         }
         int p = (k + GameState.currentPlayer() + 1) % count;
         Player player = GameState.getPlayer(p);
         if (player.bankrupt || player.inJail() != (k < count)) {
            continue;
         }
         if (walkFrom >= 0 && p == GameState.currentPlayer()) {
            // The camera is on the walking token; each step is a hop up to a third of a square.
            drawToken(g, p, this.camX, this.camY - progress * (100 - progress) * UNIT / 7500);
            continue;
         }
         tokenSpot(p, walkFrom);
         drawToken(g, p, this.spotX, this.spotY);
         if (this.cageSquare[p] >= 0) {
            // The cage drops from a square's width above the token.
            drawCage(g, this.spotX, this.spotY - this.cageLeft[p] * UNIT / duration(p, 5));
         }
      }
   }

   // Bars over the jail cell on square 10.
   private void drawBars(Canvas2 g) {
      project(-HALF + 40, HALF - CORNER, CORNER - 40, CORNER - 40);
      if (visible()) {
         for (int b = 1; b < 8; b += 2) {
            int x = this.rect.x + this.rect.width * b / 8;
            g.drawLine(x, this.rect.y, x, this.rect.y + this.rect.height - 1, 4210752);
         }
      }
   }

   /**
    * Sets spotX, spotY to the world spot of player p's token on its square. Tokens sharing a
    * square stand in a two by two group; on square 10 jailed tokens stand in the cell and the
    * others on the visiting strip along the outer edges.
    */
   private void tokenSpot(int p, int walker) {
      Player player = GameState.getPlayer(p);
      int square = player.position;
      int index = 0;
      int shared = 0;
      for (int q = 0; q < GameState.playerCount(); q++) {
         Player other = GameState.getPlayer(q);
         if (other.bankrupt || other.position != square || other.inJail() != player.inJail()
               || walker >= 0 && q == GameState.currentPlayer()) {
            continue;
         }
         if (q < p) {
            index++;
         }
         shared++;
      }
      if (square == GameState.JAIL && player.inJail()) {
         this.spotX = -HALF + 84 + ((index & 1) == 0 ? -20 : 20);
         this.spotY = HALF - 84 + ((index >> 1) == 0 ? -20 : 20);
      } else if (square == GameState.JAIL) {
         if (index < 2) {
            this.spotX = -HALF + 20;
            this.spotY = HALF - CORNER + 28 + index * 40;
         } else {
            this.spotX = -HALF + 60 + (index - 2) * 40;
            this.spotY = HALF - 20;
         }
      } else {
         worldRect(square);
         this.spotX = this.wx + (this.ww >> 1);
         this.spotY = this.wy + (this.wh >> 1);
         if (shared > 1) {
            this.spotX += (index & 1) == 0 ? -TOKEN / 2 : TOKEN / 2;
            this.spotY += (index >> 1) == 0 ? -TOKEN / 2 : TOKEN / 2;
         }
      }
   }

   // Draws square i into rect: its colour, group bar with buildings, owner edge and name.
   private void drawSquare(Canvas2 g, int i) {
      int kind = GameState.getKind(i);
      int fill = 14348512;
      if (kind == -2) {
         fill = 12706552;
      } else if (kind == -3) {
         fill = 15788017;
      } else if (GameState.isMortgaged(i)) {
         fill = 10526880;
      }
      g.fillRect(this.rect, 0, fill);
      Rect square = this.square;
      square.copy(this.rect);
      int side = i / 10;
      int bar = this.scale * 28 / 64;
      if (i == GameState.JAIL) {
         // The jail cell in the inner part of the corner; the name goes on the strip below it.
         project(-HALF + 40, HALF - CORNER, CORNER - 40, CORNER - 40);
         g.fillRect(this.rect, 0, 15769664);
         project(-HALF, HALF - 40, CORNER, 40);
      }
      if (i % 10 != 0 && kind >= 1 && kind <= 8) {
         // The colour bar lies on the side that faces the inside of the board.
         if (side == 0) {
            this.rect.height = bar;
         } else if (side == 1) {
            this.rect.x += this.rect.width - bar;
            this.rect.width = bar;
         } else if (side == 2) {
            this.rect.y += this.rect.height - bar;
            this.rect.height = bar;
         } else {
            this.rect.width = bar;
         }
         g.fillRect(this.rect, 0, GameState.groupColors[kind]);
         drawBuildings(g, i);
         // The name goes in the rest of the square.
         this.rect.copy(square);
         if (side == 0) {
            this.rect.y += bar;
            this.rect.height -= bar;
         } else if (side == 1) {
            this.rect.width -= bar;
         } else if (side == 2) {
            this.rect.height -= bar;
         } else {
            this.rect.x += bar;
            this.rect.width -= bar;
         }
      }
      // An owned square gets an edge in its owner's colour on the outer side.
      if (GameState.ownerOf(i) >= 0) {
         int color = GameState.playerColors[GameState.ownerOf(i)];
         if (side == 0) {
            g.fillRect(rectOf(square.x, square.y + square.height - 4, square.width, 4), color);
         } else if (side == 1) {
            g.fillRect(rectOf(square.x, square.y, 4, square.height), color);
         } else if (side == 2) {
            g.fillRect(rectOf(square.x, square.y, square.width, 4), color);
         } else {
            g.fillRect(rectOf(square.x + square.width - 4, square.y, 4, square.height), color);
         }
      }
      drawLines(g, this.names[i]);
   }

   // Buildings of square i inside the colour bar in rect: one box per house, one wide box for
   // the top level.
   private void drawBuildings(Canvas2 g, int i) {
      int houses = GameState.getHouses(i);
      if (houses <= 0) {
         return;
      }
      Rect bar = this.rect;
      boolean across = bar.width >= bar.height;
      int length = across ? bar.width : bar.height;
      int depth = across ? bar.height : bar.width;
      int size = depth - 4;
      int count = houses == GameState.getMaxHouses() ? 1 : houses;
      int width = houses == GameState.getMaxHouses() ? size * 2 : size;
      int step = length / count;
      for (int h = 0; h < count; h++) {
         int at = step * h + (step - width >> 1);
         Rect house = across ? rectOf(bar.x + at, bar.y + 2, width, size) : rectOf(bar.x + 2, bar.y + at, size, width);
         g.fillRect(house, 0, houses == GameState.getMaxHouses() ? 13190241 : 40346);
      }
   }

   private Rect rectOf(int x, int y, int w, int h) {
      this.box.set(x, y, w, h);
      return this.box;
   }

   // Draws the lines centred in rect, clipped to rect within the view.
   private void drawLines(Canvas2 g, Text[] lines) {
      BitmapFont font = this.game.bodyFont;
      Rect area = this.rect;
      this.clipRect.copy(area);
      this.clipRect.intersect(this.view);
      g.pushClip(this.clipRect);
      int y = area.y + (area.height - lines.length * font.lineHeight >> 1);
      for (int l = 0; l < lines.length; l++) {
         font.draw(g, lines[l], area.x + (area.width - font.stringWidth(lines[l]) >> 1), y);
         y += font.lineHeight;
      }
      g.pop();
   }

   // A token: the player's colour with the token icon, the current player's with a white edge.
   private void drawToken(Canvas2 g, int p, int x, int y) {
      project(x - (TOKEN >> 1), y - (TOKEN >> 1), TOKEN, TOKEN);
      if (!visible()) {
         return;
      }
      g.fillRect(this.rect, p == GameState.currentPlayer() ? 16777215 : 0, GameState.playerColors[p]);
      ImageSet icons = this.game.symbolSet;
      icons.selectFrame(19 + GameState.getPlayer(p).token);
      if (icons.frameWidth() <= this.rect.width && icons.frameHeight() <= this.rect.height) {
         icons.draw(g, this.rect.x + (this.rect.width - icons.frameWidth() >> 1), this.rect.y + (this.rect.height - icons.frameHeight() >> 1));
      }
   }

   // The jail cage: a dark frame with three bars around a token spot.
   private void drawCage(Canvas2 g, int x, int y) {
      project(x - (TOKEN >> 1) - 4, y - (TOKEN >> 1) - 4, TOKEN + 8, TOKEN + 8);
      if (!visible()) {
         return;
      }
      g.drawRect(this.rect, 4210752);
      for (int b = 1; b <= 3; b++) {
         int bx = this.rect.x + this.rect.width * b / 4;
         g.drawLine(bx, this.rect.y, bx, this.rect.y + this.rect.height - 1, 4210752);
      }
   }

   /**
    * Wraps the 40 square names (texts 262 + square) and the two deck names (303, 304) into lines
    * at word breaks, as wide as the square's name area at the current scale.
    */
   private void buildNames() {
      BitmapFont font = this.game.bodyFont;
      this.names = new Text[42][];
      this.namesScale = this.scale;
      for (int i = 0; i < 42; i++) {
         int width;
         String name;
         if (i < 40) {
            // The colour bar of a square on the left or right side takes 28 units of its width.
            worldRect(i);
            width = (i % 10 == 0 || this.ww < this.wh ? this.ww : this.ww - 28) * this.scale >> 6;
            name = GameCanvas.getText(262 + i).toString();
         } else {
            width = 160 * this.scale >> 6;
            name = GameCanvas.getText(303 + i - 40).toString();
         }
         width -= 4;
         Vector lines = new Vector();
         String line = "";
         int start = 0;
         while (start <= name.length()) {
            int end = name.indexOf(' ', start);
            if (end < 0) {
               end = name.length();
            }
            String word = name.substring(start, end);
            start = end + 1;
            if (word.length() == 0) {
               continue;
            }
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(new Text(joined)) > width) {
               lines.addElement(new Text(line));
               line = word;
            } else {
               line = joined;
            }
         }
         if (line.length() > 0) {
            lines.addElement(new Text(line));
         }
         this.names[i] = new Text[lines.size()];
         lines.copyInto(this.names[i]);
      }
   }
}
