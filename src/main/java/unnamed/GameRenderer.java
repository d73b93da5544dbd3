/*
 * Lays out and paints a board of 40 squares, builds dialog menus, formats money amounts, and steps
 * the setup, board, building, trade and auction screens through their states. It shares the
 * rectangle array game.slots (aliased as squares) with the rest of the game. layoutBoard places
 * the squares around a ring and then calls refresh. startTradeMenu places them instead as two
 * side-by-side property grids and then calls drawFrame. Whichever layout ran last is what
 * moveSelection, the paint methods and the key handlers see. Menu text goes through the public
 * menu field via small helpers, and progress is kept in game fields such as phase, cursor,
 * menuRows, tradeStep and subState.
 */
package unnamed;

import java.io.IOException;

/**
 * Renderer and input controller for the board. It has no paint loop of its own: callers pick the
 * layout method and forward key actions to the matching handle method.
 */
public class GameRenderer
{
    /**
     * Keeps references to the game objects and takes the board size from p once, so later changes
     * to p's size are not seen here. The menu field is not set here and must be assigned before
     * any method that adds menu lines runs.
     */
    public GameRenderer(Game p, GameCanvas c, GameState s)
    {
        // Scratch rectangle shared by refresh, drawSquare and moveSelection. Its contents are only
        // valid inside a single call.
        tmpRect = new Rect();
        game = p;
        canvas = c;
        state = s;
        boardWidth = p.getWidth();
        boardHeight = p.getHeight();
        // squares is the same array as game.slots, so the layout methods here change the
        // rectangles every other user of game.slots reads.
        squares = game.slots;
    }

    /**
     * Places the 40 squares clockwise round the board rectangle. Square 0 is the bottom-right
     * corner, 1..9 run leftwards along the bottom, 10 is bottom-left, 11..19 run up the left side,
     * 20 is top-left, 21..29 run rightwards along the top, 30 is top-right and 31..39 run down the
     * right side. Each corner is a borderWidth square inset by one pixel. Each side splits the
     * span between its corners into nine squares.
     */
    public final void layoutBoard(int x, int y, int width, int height, int borderWidth)
    {
        game.boardRect.set(x, y, width, height);
        // The -1 keeps corners one pixel inside the board rectangle, matching the +1 used for the
        // top and left corners.
        squares[0].set((x + width) - 1 - borderWidth, (y + height) - 1 - borderWidth, borderWidth, borderWidth);
        squares[10].set(x + 1, (y + height) - 1 - borderWidth, borderWidth, borderWidth);
        squares[20].set(x + 1, y + 1, borderWidth, borderWidth);
        squares[30].set((x + width) - 1 - borderWidth, y + 1, borderWidth, borderWidth);
        // Side squares use 16.16 fixed point so the nine widths add up to the whole span with no
        // lost remainder. For width 200 and borderWidth 30, the span is 140 and stepWidth is
        // 140*65536/9 = 1019448, about 15.56 pixels.
        int stepWidth = ((width - borderWidth) - borderWidth << 16) / 9;
        // The addition happens before the shift, so this is (x + borderWidth) << 16.
        int curX = x + borderWidth << 16;
        for(int i = 1; i <= 9; i++)
        {
            // The width is the rounded-down end minus the rounded-down start, plus 1, so each
            // square overlaps its neighbour by one pixel. With the numbers above and x = 0, the
            // first square starts at 30 and ends at 2985528 >> 16 = 45, giving width 16. Bottom
            // squares count down from index 9, while the top squares on the same column count up
            // from 21.
            squares[10 - i].set(curX >> 16, (y + height) - 1 - borderWidth, (curX + stepWidth >> 16) - (curX >> 16) + 1, borderWidth);
            squares[20 + i].set(curX >> 16, y + 1, (curX + stepWidth >> 16) - (curX >> 16) + 1, borderWidth);
            curX += stepWidth;
        }

        // Same fixed-point split as the columns, applied down the left and right sides.
        int stepHeight = ((height - borderWidth) - borderWidth << 16) / 9;
        int curY = y + borderWidth << 16;
        for(int j = 1; j <= 9; j++)
        {
            // The left side counts down from 19 at the top to 11 at the bottom, while the right
            // side counts up from 31 at the top to 39 at the bottom.
            squares[20 - j].set(x + 1, curY >> 16, borderWidth, (curY + stepHeight >> 16) - (curY >> 16) + 1);
            squares[30 + j].set((x + width) - 1 - borderWidth, curY >> 16, borderWidth, (curY + stepHeight >> 16) - (curY >> 16) + 1);
            curY += stepHeight;
        }

        // The rectangles must be set before painting, because refresh reads squares[20].width to
        // size the colour bar.
        refresh();
    }

    /**
     * Repaints every square into game.backPainter in board-local coordinates. Each square gets a
     * background chosen by its kind and mortgage state. Group squares (kinds 1..8) also get a
     * colour bar on the edge facing the board centre, plus a building indicator and decorative
     * lines. Other squares get a digitSet frame picked by square number. Must run after
     * layoutBoard, because all positions come from squares and game.boardRect.
     */
    public final void refresh()
    {
        Canvas2 g;
        (g = game.backPainter).setTranslation(-game.boardRect.x, -game.boardRect.y);
        // Bar thickness is 28% of the corner square's width, with a minimum of 4 pixels. For a
        // 30-pixel corner it is 30*28/100 = 8.
        int barW;
        if((barW = squares[20].width * 28 / 100) < 4)
            barW = 4;
        // off is how far the bar sits from the outer edge on the left and top sides. With a
        // 30-pixel corner and an 8-pixel bar, off is 22.
        int off = squares[20].width - barW;
        // Fills the whole board area first, so gaps between squares do not keep old pixels.
        g.fillRect(game.boardRect, 0);
        for(int i = 0; i < 40; i++)
        {
            Rect sq = squares[i];
            // The background colour is chosen in priority order: kind -2, then kind -3, then
            // mortgaged, then the default colour.
            if(GameState.getKind(i) == -2)
                g.fillRect(sq, 0, 0xc1e2f8);
            else
            if(GameState.getKind(i) == -3)
                g.fillRect(sq, 0, 0xf0e7f1);
            else
            if(GameState.isMortgaged(i))
                g.fillRect(sq, 0, 0xa0a0a0);
            else
                g.fillRect(sq, 0, 0xdaf0e0);
            // Only kinds 1..8 index groupColors, so the bar and building indicator are limited to
            // those kinds.
            if(GameState.getKind(i) > 0 && GameState.getKind(i) < 9)
            {
                // The bar goes on the inner edge: the top of bottom-row squares, the right of
                // left-column squares, the bottom of top-row squares and the left of right-column
                // squares. Corner indices 0, 10, 20 and 30 match no branch, so tmpRect keeps its
                // previous contents for them.
                if(i > 0 && i < 10)
                    tmpRect.set(sq.x, sq.y, sq.width, barW);
                else
                if(i > 10 && i < 20)
                    tmpRect.set(sq.x + off, sq.y, barW, sq.height);
                else
                if(i > 20 && i < 30)
                    tmpRect.set(sq.x, sq.y + off, sq.width, barW);
                else
                if(i > 30 && i < 40)
                    tmpRect.set(sq.x, sq.y, barW, sq.height);
                g.fillRect(tmpRect, 0, GameState.groupColors[GameState.getKind(i)]);
                // At the maximum building count, a single block is drawn over the middle half of
                // the bar. Lower counts are drawn as a divided strip in the branch below.
                if(GameState.getHouses(i) == GameState.getMaxHouses())
                {
                    // Bottom and top rows have horizontal bars, so the width is halved and
                    // centred. For a 16-pixel bar this gives x+4 and width 8. The left and right
                    // columns shrink their height instead.
                    if(i < 10 || i > 20 && i < 30)
                    {
                        tmpRect.x += tmpRect.width >> 2;
                        tmpRect.width = tmpRect.width >> 1;
                    } else
                    {
                        tmpRect.y += tmpRect.height >> 2;
                        tmpRect.height = tmpRect.height >> 1;
                    }
                    g.fillRect(tmpRect, Game.blend(0xc94461, 0), 0xc94461);
                } else
                if(GameState.getHouses(i) > 0)
                {
                    // Shrinks the bar by one pixel on each side so the strip outline stays inside
                    // the coloured bar.
                    tmpRect.inset(tmpRect, 1, 1);
                    // True for the left column 10..20 and the right column 30 and up, where the
                    // bar is vertical and the strip grows along its height.
                    if(i >= 10 && (i <= 20 || i >= 30))
                    {
                        // The strip fills a share of the bar in proportion to houses / (maxHouses
                        // - 1). With maximum 5, 2 houses and a height of 14, the strip is 14*2/4 =
                        // 7 pixels tall.
                        tmpRect.height = tmpRect.height * GameState.getHouses(i) / (GameState.getMaxHouses() - 1);
                        tmpRect.width--;
                        if(i < 20)
                            tmpRect.x++;
                        g.drawRect(tmpRect, 0x9d9a);
                        // A lighter shade is drawn on the edge facing the board centre, which is
                        // the right edge for the left column and the left edge for the right
                        // column.
                        if(i < 20)
                            g.drawLine(tmpRect.x + tmpRect.width - 1, tmpRect.y, tmpRect.x + tmpRect.width - 1, (tmpRect.y + tmpRect.height) - 1, Game.blend(0x9d9a, 0x808080));
                        else
                            g.drawLine(tmpRect.x, tmpRect.y, tmpRect.x, (tmpRect.y + tmpRect.height) - 1, Game.blend(0x9d9a, 0x808080));
                        // Draws one divider at the end of each house segment. The last divider
                        // lands on the strip's bottom edge.
                        for(int j = 0; j < GameState.getHouses(i); j++)
                            g.drawLine(tmpRect.x, tmpRect.y + (tmpRect.height * (j + 1)) / GameState.getHouses(i), (tmpRect.x + tmpRect.width) - 1, tmpRect.y + (tmpRect.height * (j + 1)) / GameState.getHouses(i), Game.blend(0x9d9a, 0));

                    } else
                    {
                        // Horizontal-bar version of the strip, for the bottom and top rows, split
                        // along the width.
                        tmpRect.width = tmpRect.width * GameState.getHouses(i) / (GameState.getMaxHouses() - 1);
                        tmpRect.height--;
                        if(i > 10)
                            tmpRect.y++;
                        g.drawRect(tmpRect, 0x9d9a);
                        // The shaded edge is the bottom of top-row squares and the top of
                        // bottom-row squares, again facing the centre.
                        if(i > 10)
                            g.drawLine(tmpRect.x, (tmpRect.y + tmpRect.height) - 1, (tmpRect.x + tmpRect.width) - 1, (tmpRect.y + tmpRect.height) - 1, Game.blend(0x9d9a, 0x808080));
                        else
                            g.drawLine(tmpRect.x, tmpRect.y, (tmpRect.x + tmpRect.width) - 1, tmpRect.y, Game.blend(0x9d9a, 0x808080));
                        for(int j = 0; j < GameState.getHouses(i); j++)
                            g.drawLine(tmpRect.x + (tmpRect.width * (j + 1)) / GameState.getHouses(i), tmpRect.y, tmpRect.x + (tmpRect.width * (j + 1)) / GameState.getHouses(i), (tmpRect.y + tmpRect.height) - 1, Game.blend(0x9d9a, 0));

                    }
                }
                // The three decorative lines are drawn only when the square is deep enough. A
                // borderWidth of 20 gives a bar of 5 and off 15, so the lines are drawn. A
                // borderWidth of 19 gives off 14, so they are skipped.
                if(off >= 15)
                {
                    // The lines are darker on mortgaged squares, so they stay visible on the grey
                    // background.
                    int col = GameState.isMortgaged(i) ? 0x828282 : 0xb4b4b4;
                    if(i > 0 && i < 10)
                    {
                        g.drawLine(sq.x + 3, sq.y + barW + 1, (sq.x + sq.width) - 4, sq.y + barW + 1, col);
                        g.drawLine(sq.x + 4, sq.y + barW + 3, (sq.x + sq.width) - 5, sq.y + barW + 3, col);
                        g.drawLine(sq.x + 3, (sq.y + sq.height) - 3, (sq.x + sq.width) - 4, (sq.y + sq.height) - 3, col);
                    } else
                    if(i > 10 && i < 20)
                    {
                        g.drawLine((sq.x + sq.width) - barW - 2, sq.y + 3, (sq.x + sq.width) - barW - 2, (sq.y + sq.height) - 4, col);
                        g.drawLine((sq.x + sq.width) - barW - 4, sq.y + 4, (sq.x + sq.width) - barW - 4, (sq.y + sq.height) - 5, col);
                        g.drawLine(sq.x + 2, sq.y + 3, sq.x + 2, (sq.y + sq.height) - 4, col);
                    } else
                    if(i > 20 && i < 30)
                    {
                        g.drawLine(sq.x + 3, (sq.y + sq.height) - barW - 2, (sq.x + sq.width) - 4, (sq.y + sq.height) - barW - 2, col);
                        g.drawLine(sq.x + 4, (sq.y + sq.height) - barW - 4, (sq.x + sq.width) - 5, (sq.y + sq.height) - barW - 4, col);
                        g.drawLine(sq.x + 3, sq.y + 2, (sq.x + sq.width) - 4, sq.y + 2, col);
                    } else
                    if(i > 30 && i < 40)
                    {
                        g.drawLine(sq.x + barW + 1, sq.y + 3, sq.x + barW + 1, (sq.y + sq.height) - 4, col);
                        g.drawLine(sq.x + barW + 3, sq.y + 4, sq.x + barW + 3, (sq.y + sq.height) - 5, col);
                        g.drawLine((sq.x + sq.width) - 3, sq.y + 3, (sq.x + sq.width) - 3, (sq.y + sq.height) - 4, col);
                    }
                }
            }
            // Squares outside kinds 1..8 show an image, chosen by the square's own number as the
            // frame index.
            if(GameState.getKind(i) < 1 || GameState.getKind(i) > 8)
            {
                game.digitSet.selectFrame(i);
                // When the frame fits, it is centred, except on square 10, where it is pinned to
                // the top-right with a one-pixel inset. When it does not fit, it is clipped to the
                // square so it cannot spill onto its neighbours.
                if(game.digitSet.frameWidth() <= sq.width && game.digitSet.frameHeight() <= sq.height)
                {
                    if(i == 10)
                        game.digitSet.draw(g, (sq.x + (sq.width - game.digitSet.frameWidth())) - 1, sq.y + 1);
                    else
                        game.digitSet.draw(g, sq.x + (sq.width - game.digitSet.frameWidth() >> 1), sq.y + (sq.height - game.digitSet.frameHeight() >> 1));
                } else
                {
                    g.clipRect(sq);
                    game.digitSet.draw(g, sq.x + (sq.width - game.digitSet.frameWidth() >> 1), sq.y + (sq.height - game.digitSet.frameHeight() >> 1));
                    // The clip must be cleared, or every later square in this loop would be
                    // clipped to this one.
                    g.resetClip();
                }
            }
            // On screen 24, squares with a negative kind whose owner differs from hoverSlot get an
            // owner marker.
            if(game.screenId == 24 && GameState.ownerOf(i) != game.hoverSlot && GameState.getKind(i) < 0)
                Game.drawOwnerMarker(g, sq);
        }

        // Resets the translation so later users of backPainter draw in unshifted coordinates
        // again.
        g.setTranslation(0, 0);
    }

    /**
     * Formats an amount as up to three significant digits plus a unit name, filled into template
     * string 404 with the currency text. The unit is picked by the largest power of 1000 that
     * fits. For 12345 the unit index is 2 and the digits are "12", separator, "3". Trailing zeros
     * and a trailing separator are removed when trimWholeDigits is set or the amount is below
     * 1000. Zero bypasses the template.
     */
    public final Text formatMoney(int amount, boolean trimWholeDigits)
    {
        Text currency = GameCanvas.getString(387, Game.scratchTexts[0]);
        String amtStr = "";
        Text separatorText = GameCanvas.getString(390, Game.scratchTexts[3]);
        // The decimal separator is the first character of string 390, so that string must be
        // non-empty.
        char fractionSeparator = separatorText.toString().charAt(0);
        // 0x3b9aca00 is 1,000,000,000, the largest power of 1000 that fits in an int.
        int pow = 0x3b9aca00;
        int groupSize = 0;
        // expGroup is used only as a flag: it is set to 1 when the amount is negative, so a minus
        // sign is written before the digits.
        int expGroup = 0;
        if(amount == 0)
            return GameCanvas.getText(387).appendNumber(amount);
        if(amount < 0)
        {
            expGroup = 1;
            amount *= -1;
        }
        // Divides pow by 1000 until it fits into the amount, counting the steps in groupSize. For
        // 12345 this goes 1e9, 1e6, 1e3 and stops with groupSize 2. Amounts below 1000 end with
        // pow 1 and groupSize 3, because the loop stops at pow 1.
        while(pow > 1)
        {
            if(amount / pow > 0)
                break;
            pow /= 1000;
            groupSize++;
        }
        Text groupName = GameCanvas.getString(393 + groupSize, Game.scratchTexts[1]);
        // pow moves up one group so the digit scan below can start above the leading digit. For
        // 12345, pow becomes 1e6.
        pow *= 1000;
        int cnt = 0;
        if(expGroup != 0)
        {
            amtStr = amtStr + "-";
            cnt++;
        }
        // wholeDigits ends as the number of integer digits in amount / unit, i.e. where the
        // separator goes. For 12345, pow goes 1e6, 1e5, 1e4 and wholeDigits goes 4, 3, 2, so two
        // digits come before the separator.
        int wholeDigits = 4;
        while(amount / pow == 0 && pow > 0)
        {
            pow /= 10;
            wholeDigits--;
        }
        int groups = 3;
        int remMoney = amount;
        // Emits three digits, with the separator after wholeDigits of them. cnt counts characters,
        // including the sign and separator, and caps the string at 8. For 12345 the digits are 1,
        // 2, separator, 3.
        do
        {
            int digit = 0;
            // Once pow has been divided down past 1 it is 0, and the remaining digits are written
            // as 0. For 12, the digits are 1, 2, separator, 0, and trimming reduces this to "12".
            if(pow != 0)
            {
                digit = remMoney / pow;
                remMoney %= pow;
            }
            amtStr = amtStr + (new StringBuffer()).append(digit).toString();
            pow /= 10;
            cnt++;
            wholeDigits--;
            if(wholeDigits == 0)
            {
                amtStr = amtStr + fractionSeparator;
                cnt++;
            }
            groups--;
        } while(groups > 0 && cnt < 8);
        // Without trimming, large amounts keep their zeros: 5000 stays "5", separator, "00".
        // Amounts below 1000 are always trimmed. For 750 the string "750" plus separator loses
        // only the trailing separator.
        if(trimWholeDigits || amount < 1000)
        {
            // Removes trailing '0' characters first, then a separator left at the end. For 5000
            // this turns "5.00" into "5".
            for(; cnt > 0 && amtStr.charAt(cnt - 1) == '0'; cnt--);
            if(amtStr.charAt(cnt - 1) == fractionSeparator)
                cnt--;
            amtStr = amtStr.substring(0, cnt);
        }
        Text result = GameCanvas.getString(404, Game.scratchTexts[2]);
        // The template receives, in order: currency sign, number text, unit name. game.rowTexts is
        // a shared buffer that is overwritten on each call.
        game.rowTexts[0] = currency;
        game.rowTexts[1] = new Text(amtStr);
        game.rowTexts[2] = groupName;
        return result.format(game.rowTexts);
    }

    /**
     * Delegates to formatMoney with trimming on.
     */
    public final Text formatNumber(int amount, int numWholeDigits)
    {
        return formatMoney(amount, true);
    }

    /**
     * Fills the menu with the current player's turn options. The choice depends on unpaid charges,
     * whether the player has rolled, jail state, debt and any jail card. The value passed with
     * each item is the action code the menu returns. The last two items and the colours and fonts
     * are the same in every branch.
     */
    public final void showTurnMenu()
    {
        addLine(240);
        menu.setDefault(0);
        // When a charge is unpaid, only the three items for that case are offered, before the
        // common items.
        if(GameState.hasUnpaid())
        {
            addMenuItem(54, 8);
            addMenuItem(64, 19);
            addMenuItem(65, 21);
        } else
        if(GameState.current().triedRoll() && (!GameState.current().inJail() || !GameState.current().mustRoll))
        {
            if(GameState.current().isInDebt())
            {
                addMenuItem(43, 1);
                addMenuItem(44, 27);
                // Default index 1 puts the initial focus on the second row added after the header
                // in the debt case.
                menu.setDefault(1);
            } else
            {
                addMenuItem(46, 1);
            }
        } else
        {
            // This path is for a player who has not finished a roll: jailed players who must roll
            // and have rolled, or any player in debt, get the debt pair under the stricter test
            // below. Everyone else gets item 45.
            if(GameState.current().inJail() && GameState.current().mustRoll && GameState.current().triedRoll() || GameState.current().isInDebt())
            {
                // Jail options are also offered to a jailed player who must leave now, has rolled,
                // holds no jail pass and cannot pay the fine.
                if(GameState.current().isInDebt() || GameState.current().inJail() && GameState.current().mustRoll && GameState.current().triedRoll() && !GameState.current().hasJailCard() && GameState.current().money < GameState.JAIL_FINE)
                {
                    addMenuItem(43, 1);
                    addMenuItem(44, 27);
                    menu.setDefault(1);
                }
            } else
            {
                addMenuItem(45, 0);
            }
            // Extra jail items are added after the main choice: item 48 needs a jail card, and
            // item 47 is offered to every jailed player.
            if(GameState.current().inJail() && GameState.current().hasJailCard())
                addMenuItem(48, 3);
            if(GameState.current().inJail())
                addMenuItem(47, 2);
        }
        addMenuItem(49, 4);
        addMenuItem(50, 5);
        menu.setColors(0x6d256d, 0x8d4ebd);
        menu.focusColor = 0xff00ff;
        menu.setFont(1);
        menu.setSecondFont(0);
    }

    /**
     * Adds a property's details to the menu. With loc false it shows the whole rent table,
     * mortgage value, building costs and price, and sets fonts and bounds. With loc true it shows
     * only the row that applies now and the owner's token name. Kind 10, kind 11 and all other
     * kinds each use their own table layout.
     */
    public final void showPropertyCard(int sq, boolean loc)
    {
        addOption(262 + sq, -1, 64);
        // Group kinds take their group colour as accent, and other positive kinds take white.
        // Kinds of 0 or below leave accentColor as it was.
        if(GameState.getKind(sq) >= 1 && GameState.getKind(sq) <= 8)
            menu.accentColor = GameState.groupColors[GameState.getKind(sq)];
        else
        if(GameState.getKind(sq) > 0)
            menu.accentColor = 0xffffff;
        if(GameState.getKind(sq) == 10)
        {
            addOption(405, -1, 32);
            game.tempText = GameCanvas.getText(369);
            game.tempText = game.tempText.append(GameCanvas.getString(247, Game.scratchTexts[0]));
            game.tempText = game.tempText.append(formatMoney(GameState.getAmount(sq, 0), true));
            addText(game.tempText, -1, 288);
            // Kind 10 lists three further amounts at indices 1..3. When loc is set, only the entry
            // for getLevel(sq) is shown.
            for(int i = 0; i < 3; i++)
                if(!loc || i == GameState.getLevel(sq))
                {
                    game.tempText = GameCanvas.getText(374 + i);
                    game.tempText = game.tempText.append(GameCanvas.getString(247, Game.scratchTexts[0]));
                    game.tempText = game.tempText.append(formatMoney(GameState.getAmount(sq, i + 1), true));
                    addText(game.tempText, -1, 288);
                }

        } else
        if(GameState.getKind(sq) == 11)
        {
            // Kind 11 shows one of two lines depending on game option 11 when loc is set, and both
            // when it is not.
            if(!loc || !GameState.hasOption(11))
                addOption(383, -1, 32);
            if(!loc || GameState.hasOption(11))
                addOption(384, -1, 32);
        } else
        {
            game.tempText = GameCanvas.join(GameCanvas.getText(369), formatMoney(GameState.getAmount(sq, 0), true));
            addText(game.tempText, -1, 32);
            // Rows i = 0..3 hold amounts 1..4. When loc is set, only the row for the current house
            // count is shown: with 2 houses, i = 1 and amount index 2. With no houses, no row here
            // matches.
            for(int i = 0; i < 4; i++)
                if(!loc || i == GameState.getHouses(sq) - 1)
                {
                    game.tempText = GameCanvas.getText(370 + i);
                    game.tempText = game.tempText.append(GameCanvas.getText(247));
                    game.tempText = game.tempText.append(formatMoney(GameState.getAmount(sq, i + 1), true));
                    addText(game.tempText, -1, 288);
                }

            // Amount index 5 is shown in full view, or when loc is set and the square has the
            // maximum building count.
            if(!loc || GameState.getMaxHouses() == GameState.getHouses(sq))
            {
                game.tempText = GameCanvas.join(GameCanvas.getText(377), formatMoney(GameState.getAmount(sq, 5), true));
                addText(game.tempText, -1, 32);
            }
        }
        if(loc)
        {
            addOption(385, -1, 32);
            // The owner's token picks the name string, so in loc view the square must have an
            // owner.
            addOption(230 + GameState.getPlayer(GameState.ownerOf(sq)).token, -1, 128);
        } else
        {
            game.tempText = GameCanvas.join(GameCanvas.getText(378), formatMoney(GameState.mortgageValue(sq), true));
            addText(game.tempText, -1, 32);
            // Building cost lines appear only for group kinds, because only those accept
            // buildings.
            if(GameState.getKind(sq) >= 1 && GameState.getKind(sq) <= 8)
            {
                game.tempText = GameCanvas.join(GameCanvas.getText(379), formatMoney(GameState.houseCostOf(sq), true));
                addText(game.tempText, -1, 32);
                game.tempText = GameCanvas.join(GameCanvas.getText(380), formatMoney(GameState.houseCostOf(sq), true));
                game.tempText = GameCanvas.join(game.tempText, GameCanvas.getText(381));
                addText(game.tempText, -1, 32);
            }
            game.tempText = GameCanvas.join(GameCanvas.getText(382), formatMoney(GameState.priceOf(sq), true));
            addText(game.tempText, -1, 128);
            menu.setFont(1);
            menu.setSecondFont(0);
            // Bounds are set only in full view. The loc view leaves layout to the caller.
            menu.setBounds(game.screenWidth, game.screenHeight - 6, game.screenWidth, game.screenHeight - 6);
        }
    }

    /**
     * Adds a header and the name line for the given player to the menu. The name string is picked
     * by 242 + player.
     */
    public final void promptPlayer(int player)
    {
        addOption(146, -1, 2);
        addLine(147);
        addLine(242 + player);
        addLine(8);
    }

    /**
     * Moves the trade-screen selection to the nearest square in direction dir (0 up, 1 down, 2
     * left, 3 right). Indices 0..39 are squares in the left panel, and 40..79 are the same
     * rectangles shifted right by half the board width. A search strip is built from the current
     * square in that direction, and the candidate whose centre is closest (squared distance) and
     * whose rectangle meets the strip wins. If none qualifies, selected is unchanged, which
     * handleTradeKey uses to detect the top edge.
     */
    public final void moveSelection(int dir)
    {
        int sel = game.selected % 40;
        int px = squares[sel].x + (squares[sel].width >> 1);
        int py = squares[sel].y + (squares[sel].height >> 1);
        switch(dir)
        {
        // Up and down use a full-width strip above or below the square. Left and right use a strip
        // of the square's own height beside it.
        case 0:
            game.tempRect.set(0, 0, boardWidth, squares[sel].y);
            break;

        case 1:
            game.tempRect.set(0, squares[sel].y + squares[sel].height, boardWidth, (boardHeight - squares[sel].y) - squares[sel].height);
            break;

        case 2:
            game.tempRect.set(0, squares[sel].y, squares[sel].x, squares[sel].height);
            break;

        case 3:
            game.tempRect.set(squares[sel].x + squares[sel].width, squares[sel].y, (boardWidth - squares[sel].x) - squares[sel].width, squares[sel].height);
            break;
        }
        // For a selection in the right panel, its centre and the sideways strips are moved by half
        // the board width. Left strips widen to reach into the left panel, and right strips start
        // in the right panel.
        if(game.selected >= 40)
        {
            px += boardWidth >> 1;
            if(dir == 0 || dir == 1)
                game.tempRect.x += 0;
            else
            if(dir == 2)
            {
                game.tempRect.width += boardWidth >> 1;
            } else
            {
                game.tempRect.x += boardWidth >> 1;
                game.tempRect.width -= boardWidth >> 1;
            }
        }
        // Strips with zero size are widened to 1 so intersects can still match at the board edges.
        game.tempRect.width = Math.max(game.tempRect.width, 1);
        game.tempRect.height = Math.max(game.tempRect.height, 1);
        // Only candidates whose squared distance is below boardWidth*boardHeight are accepted.
        int minDist = boardWidth * boardHeight;
        int node = game.selected;
        for(int i = 0; i < 80; i++)
        {
            if(i == game.selected)
                continue;
            Rect sq = squares[i % 40];
            // Square indices 0 and 10 are the trade screen's two full-width rows. Only the copy in
            // the active side's panel is reachable: side 0 skips 40 and 50, and side 1 skips 0 and
            // 10.
            if((game.activeSide == 0 && (i == 40 || i == 50)) || (game.activeSide == 1 && (i == 0 || i == 10)))
                continue;
            tmpRect.copy(sq);
            // Collapsed squares, set to (-1,-1,0,0) by startTradeMenu, are given size 1 before the
            // test.
            tmpRect.width = Math.max(tmpRect.width, 1);
            tmpRect.height = Math.max(tmpRect.height, 1);
            // Right-panel candidates are moved into that panel before both the strip test and the
            // distance calculation.
            if(i >= 40)
                tmpRect.x += boardWidth >> 1;
            if(!game.tempRect.intersects(tmpRect))
                continue;
            int qx = sq.x + (sq.width >> 1);
            if(i >= 40)
                qx += boardWidth >> 1;
            int qy = sq.y + (sq.height >> 1);
            int dist;
            if((dist = (qx - px) * (qx - px) + (qy - py) * (qy - py)) < minDist)
            {
                minDist = dist;
                node = i;
            }
        }

        // When autoFlag is set, square 10 (the second trade button) cannot be selected.
        if(game.autoFlag && node == 10)
            node = game.selected;
        game.selected = node;
    }

    /**
     * Rearranges squares for the trade screen, where each half of the board is one player's panel.
     * Group kinds 1..8 go into four tile rows, odd kinds left of the panel centre and even kinds
     * right of it. Kinds 10 and 11 share a fifth row. Squares 7 and 22 become two half-height
     * tiles in a sixth row, squares 0 and 10 become full-width rows above the footer, and
     * everything else is collapsed. Coordinates are for the left panel; moveSelection and
     * drawFrame add the right panel's offset.
     */
    public final void startTradeMenu()
    {
        // The addition binds before the shift, so top is twice rowHeight plus one label line.
        int top = game.rowHeight + 0 << 1;
        top += game.labelFont.lineHeight;
        int bottom = game.footerHeight + 0 + (game.labelFont.lineHeight << 1);
        bottom += 2;
        int boardTileHeight = ((boardHeight - top) - bottom - 1) - 1;
        int boardTileWidth = (boardWidth >> 1) - 1 - 1;
        // Height holds five tile rows plus a half-height row, i.e. 5.5 tiles, so tileHeight is
        // (space - 5) * 10 / 55. tileWidth follows at a 12:17 ratio. For boardTileHeight 115,
        // tileHeight is 20 and tileWidth 240/17 = 14.
        int tileHeight = ((boardTileHeight - 5) * 10) / 55;
        int tileWidth = (tileHeight * 12) / 17;
        // If six tiles plus their 6 gap pixels are wider than the panel, width becomes the limit
        // and height is derived from it.
        if(tileWidth > (boardTileWidth - 4 - 2) / 6)
        {
            tileWidth = (boardTileWidth - 4 - 2) / 6;
            tileHeight = (tileWidth * 17) / 12;
        }
        // Leftover height is shared as margin between rows. In the example, 115 - 5 - 110 leaves
        // 0, so margin is 0.
        int gap = boardTileHeight - 5 - (tileHeight * 55) / 10;
        int margin = Math.max(gap / 5, 0);
        // w is six tiles plus gaps. rightBound and leftBound split it around the panel centre,
        // boardWidth >> 2. With tileWidth 14, w is 90 and both bounds are 46, so on a 240-wide
        // board the odd groups start at x 14 and the even groups at x 61.
        int w = (tileWidth << 2) + (tileWidth << 1) + 4 + 2;
        int curKind = 1;
        int column = 0;
        int rightBound = 1 + w - (w >> 1);
        int leftBound = 1 + (w >> 1);
        for(int i = 0; i < 40; i++)
        {
            Rect sq = squares[i];
            // Non-group squares are collapsed so they neither draw nor intersect selection strips,
            // unless placed again below.
            if(GameState.getKind(i) < 1 || GameState.getKind(i) > 8)
            {
                sq.set(-1, -1, 0, 0);
            } else
            {
                // column restarts each time the kind changes. Each group's squares must therefore
                // be one consecutive run in index order, or two runs of the same kind would
                // overlap.
                if(GameState.getKind(i) != curKind)
                {
                    curKind = GameState.getKind(i);
                    column = 0;
                }
                // Kinds 1,2 share row 0, kinds 3,4 row 1, and so on, because (kind - 1) >> 1 picks
                // the row. Odd kinds go left of the centre from rightBound, and even kinds start
                // at leftBound - 3 tiles, just right of the centre.
                if(curKind % 2 != 0)
                    sq.set((boardWidth >> 2) - rightBound + column * (tileWidth + 1), top + (((curKind - 1) >> 1) * (tileHeight + 1 + margin) + 1), tileWidth, tileHeight);
                else
                    sq.set((boardWidth >> 2) + leftBound - (3 - column) * (tileWidth + 1), top + (((curKind - 1) >> 1) * (tileHeight + 1 + margin) + 1), tileWidth, tileHeight);
                column++;
            }
        }

        int count = 0;
        for(int i = 0; i < 40; i++)
        {
            if(GameState.getKind(i) != 10)
                continue;
            // Kind 10 squares fill row 4 from the left side.
            squares[i].set((boardWidth >> 2) - rightBound + count * (tileWidth + 1), top + (4 * (tileHeight + 1 + margin) + 1), tileWidth, tileHeight);
            count++;
        }

        count = 0;
        for(int i = 0; i < 40; i++)
        {
            if(GameState.getKind(i) != 11)
                continue;
            // Kind 11 squares fill row 4 right of centre, with (2 - count) placing them from
            // leftBound - 2 tiles.
            squares[i].set((boardWidth >> 2) + leftBound - (2 - count) * (tileWidth + 1), top + (4 * (tileHeight + 1 + margin) + 1), tileWidth, tileHeight);
            count++;
        }

        int specialWidth = (tileWidth * 3) >> 1;
        int specialY = top + (5 * (tileHeight + 1 + margin) + 1);
        // Squares 7 and 22 are the tiles tryToggle tests for the two cards. Each is 1.5 tiles wide
        // and half a tile high, 2 pixels each side of the panel centre.
        squares[7].set((boardWidth >> 2) - 2 - specialWidth, specialY, specialWidth, tileHeight >> 1);
        squares[22].set((boardWidth >> 2) + 2, specialY, specialWidth, tileHeight >> 1);
        w = (boardWidth >> 1) - 2;
        int infoHeight = game.labelFont.lineHeight;
        // Square 0 sits two label lines above the footer and square 10 one line above.
        // handleTradeKey treats these indices as the two action buttons.
        squares[0].set(1, (boardHeight - game.footerHeight - (game.labelFont.lineHeight + 0 << 1)) - 2, w, infoHeight);
        squares[10].set(1, (boardHeight - game.footerHeight - (game.labelFont.lineHeight + 0)) - 2, w, infoHeight);
        drawFrame();
    }

    /**
     * Draws both trade panels. Each gets a frame in the colour of its player in selectedSlots,
     * then every positive-kind square in the panel. Owned highlighting is relative to that panel's
     * player, and the selected square is matched after subtracting 40 for the right panel.
     * game.boardRect is overwritten with the right panel's rectangle, so layoutBoard must set it
     * again before refresh is used.
     */
    public final void drawFrame()
    {
        Canvas2 g = game.backPainter;
        for(int i = 0; i < 2; i++)
        {
            game.boardRect.set((boardWidth >> 1) * i, 0, boardWidth >> 1, boardHeight);
            g.drawRect(game.boardRect, Game.blend(GameState.playerColors[game.selectedSlots[i]], 0x808080));
            g.drawLine((boardWidth >> 1) * i, 0, (boardWidth >> 1) * i, boardHeight, Game.blend(GameState.playerColors[game.selectedSlots[i]], 0));
            g.drawLine(((boardWidth >> 1) * (i + 1)) - 1, 0, ((boardWidth >> 1) * (i + 1)) - 1, boardHeight, Game.blend(GameState.playerColors[game.selectedSlots[i]], 0));
            // The x translation moves the shared rectangles into panel i. The y translation is the
            // negative of squares[1].y.
            g.setTranslation((boardWidth >> 1) * i, -squares[1].y);
            for(int j = 0; j < 40; j++)
                if(GameState.getKind(j) > 0)
                    drawSquare(g, squares[j], j, GameState.ownerOf(j) == game.selectedSlots[i], j == game.selected - i * 40);

        }

    }

    /**
     * Draws one trade tile: a background showing ownership and mortgage state, an optional pulse
     * when selected, then a group bar with stripes or a symbol frame for kinds 10 and 11. Owned
     * group tiles get horizontal stripes of random length. These are drawn with seed 0 so they
     * look the same every frame. A value drawn from the generator first becomes the new seed at
     * the end.
     */
    public final void drawSquare(Canvas2 g, Rect rect, int sq, boolean owned, boolean selected)
    {
        // Like refresh, the bar is 28% of the tile's height, at least 4 pixels, but never taller
        // than the tile.
        int barW = rect.height * 28 / 100;
        // draw the stripes with a fixed seed so they look the same every frame, then reseed
        int seed = Display2.random(0x10000);
        Display2.setSeed(0);
        if(barW < 4)
            barW = 4;
        if(barW > rect.height)
            barW = rect.height;
        if(owned)
        {
            if(GameState.isMortgaged(sq))
                g.fillRect(rect, 0, 0xa0a0a0);
            else
                g.fillRect(rect, 0, 0xffffff);
        } else
        {
            g.fillRect(rect, 0, Game.blend(0, 0x808080));
        }
        if(selected)
            game.drawPulse(g, rect, 2, 0xffea00, Game.blend(0, 0xffea00));
        if(GameState.getKind(sq) >= 1 && GameState.getKind(sq) <= 8)
        {
            tmpRect.set(rect.x, rect.y, rect.width, barW);
            if(owned)
            {
                // An owned mortgaged tile shows only a 2-pixel outline inside the top of the bar
                // instead of the filled colour.
                if(GameState.isMortgaged(sq))
                {
                    tmpRect.y = rect.y + 2;
                    tmpRect.height = 2;
                    tmpRect.x += 2;
                    tmpRect.width -= 4;
                    g.drawRect(tmpRect, 0);
                } else
                {
                    g.fillRect(tmpRect, 0, GameState.groupColors[GameState.getKind(sq)]);
                }
            } else
            {
                g.fillRect(tmpRect, 0, Game.blend(0, GameState.groupColors[GameState.getKind(sq)]));
            }
            if(owned)
            {
                // Stripes run every 2 pixels upwards from 3 pixels above the bottom, stopping just
                // below the bar. Each stripe is centred with a random length below rect.width - 4.
                for(int i = (rect.y + rect.height) - 3; i > (rect.y + barW) + 1; i -= 2)
                {
                    int j = Display2.random(rect.width - 4);
                    g.drawLine(rect.x + (rect.width - j >> 1), i, (rect.x + rect.width) - (rect.width - j >> 1) - 1, i, 0x808080);
                }

            }
        } else
        if(GameState.getKind(sq) == 10)
        {
            if(owned)
                game.symbolSet.selectFrame(13);
            else
                game.symbolSet.selectFrame(14);
            game.symbolSet.draw(g, rect.x + (rect.width - game.symbolSet.frameWidth() >> 1), rect.y + (rect.height - game.symbolSet.frameHeight() >> 1));
        } else
        if(GameState.getKind(sq) == 11)
        {
            // Among kind 11 squares, square 12 has its own pair of frames, and the others share a
            // second pair.
            if(sq == 12)
            {
                if(owned)
                    game.symbolSet.selectFrame(15);
                else
                    game.symbolSet.selectFrame(16);
            } else
            if(owned)
                game.symbolSet.selectFrame(17);
            else
                game.symbolSet.selectFrame(18);
            game.symbolSet.draw(g, rect.x + (rect.width - game.symbolSet.frameWidth() >> 1), rect.y + (rect.height - game.symbolSet.frameHeight() >> 1));
        }
        Display2.setSeed(seed);
    }

    /**
     * Leaves setup phase game.phase for phase next. First it checks and saves the current phase's
     * menu rows to GameState, then it rebuilds rows for the new phase. Phase 0 is player setup, 1
     * is rules, 2 rolls dice for turn order, 3 only changes labels, a negative phase returns
     * through loadGame to screen 2, and any other phase goes to screen 9. A validation error shows
     * a message and returns with the phase unchanged.
     */
    public final void updateState(int next)
        throws IOException
    {
        boolean advance = false;
        // A negative current phase skips the save, which is how handleKey's back action leaves
        // without applying edits.
        if(game.phase >= 0)
            if(game.phase == 0)
            {
                // The count is set first from the header row so getPlayer can reach every slot.
                // Once the real number of filled slots is known it is set again.
                GameState.setPlayerCount(game.menuRows[0][3] + 2);
                int cnt = 0;
                int humans = 0;
                // Player slots are row pairs 1+2i and 2+2i. In the type row's value, 0 means
                // unused, 1 human, and 2 or more a computer at level value - 2. The token row's
                // value is the token.
                for(int i = 0; i < 4; i++)
                    if(game.menuRows[1 + i * 2][3] != 0)
                    {
                        GameState.getPlayer(cnt).token = game.menuRows[2 + i * 2][3];
                        GameState.getPlayer(cnt).setHuman(game.menuRows[1 + i * 2][3] == 1);
                        GameState.getPlayer(cnt).setLevel(game.menuRows[1 + i * 2][3] != 1 ? game.menuRows[1 + i * 2][3] - 2 : 0);
                        if(GameState.getPlayer(cnt).human)
                            humans++;
                        cnt++;
                    }

                int errorCode = -1;
                // Fewer than two players is reported before a missing human. On either error the
                // phase stays as it is.
                if(cnt < 2)
                    errorCode = 82;
                else
                if(humans < 1)
                {
                    errorCode = 81;
                } else
                {
                    GameState.setPlayerCount(cnt);
                }
                if(errorCode >= 0)
                {
                    addLine(79);
                    addLine(errorCode);
                    addLine(8);
                    game.waitingInput = true;
                    return;
                }
            } else
            if(game.phase == 1)
                if(game.cursor == 9)
                {
                    advance = true;
                    next = 1;
                } else
                if(game.cursor == 8 || next <= game.phase)
                {
                    GameState.setAuctionState(game.menuRows[0][3]);
                    // menuRows[1][1] holds 3 for this row (see the setSetting call below), so
                    // choice 0 gives level 4 and choice 1 gives level 5. This matches the reverse
                    // mapping from getMaxHouses.
                    GameState.setHotelLevel(game.menuRows[1][3] + game.menuRows[1][1] + 1);
                    // Choice 0 gives bonus 0, choice 1 gives -1, and choices 2..4 give 2500, 5000
                    // and 7500.
                    switch(game.menuRows[2][3])
                    {
                    case 0:
                        GameState.setBonus(0);
                        break;

                    case 1:
                        GameState.setBonus(-1);
                        break;

                    default:
                        GameState.setBonus(2500 * (game.menuRows[2][3] - 1));
                        break;
                    }
                    // Choices 0..3 give starting money 5000, 10000, 15000 and 20000.
                    GameState.setStartingMoney(5000 * (game.menuRows[3][3] + 1));
                    int i;
                    // Choice 0 means no salary. Otherwise it is 1000 << (choice - 1), i.e. 1000,
                    // 2000 or 4000.
                    if((i = game.menuRows[4][3]) == 0)
                        GameState.setSalary(0);
                    else
                        GameState.setSalary(1000 << i - 1);
                    GameState.setLimitedBuildings(game.menuRows[5][3] != 0);
                    // The deeds-dealt count is twice the choice, so 0, 2 or 4.
                    GameState.setDeedsDealt(game.menuRows[6][3] * 2);
                    GameState.setFreeParking(game.menuRows[7][3] != 0);
                } else
                {
                    return;
                }
        // Before play starts, any two players sharing a token send the flow back to phase 0 with a
        // message.
        if(game.phase == 0 && next == 2)
        {
            for(int i = 1; i < GameState.playerCount(); i++)
            {
                for(int j = 0; j < i; j++)
                {
                    if(GameState.getPlayer(i).token != GameState.getPlayer(j).token)
                        continue;
                    menu.clear();
                    addLine(79);
                    addLine(80);
                    addLine(8);
                    game.waitingInput = true;
                    next = 0;
                    break;
                }

            }

        }
        game.phase = next;
        if(game.phase < 0)
        {
            GameCanvas.loadGame();
            game.setScreen(2);
        } else
        if(game.phase == 0)
        {
            // Rebuilds the player page: a header row, then four type/token row pairs, then a
            // closing row. This makes rows 0 and 9 the action rows that handleKey checks.
            resetSetup();
            addSetting(-2, 75, 1, 0, false);
            for(int i = 0; i < 4; i++)
            {
                if(i >= GameState.playerCount())
                    addSetting(-2, 93, 5, 0, false);
                else
                    addSetting(-2, 93, 5, 1 + (GameState.getPlayer(i).human ? 0 : GameState.getPlayer(i).level + 1), false);
                addSetting(-2, 230, 8, GameState.getPlayer(i).token, false);
            }

            addSetting(-2, 76, 1, 0, false);
            game.setLabels(253, 251);
        } else
        if(game.phase == 2)
        {
            // Each player rolls two dice, and rolls again while the total equals another player's
            // stored total. The stored dice go in menuRows rows 10 and up.
            for(int i = 0; i < GameState.playerCount(); i++)
                for(boolean rollAgain = true; rollAgain;)
                {
                    rollAgain = false;
                    GameState.rollDice(false);
                    game.menuRows[10 + i][0] = GameState.dieValue(0);
                    game.menuRows[10 + i][1] = GameState.dieValue(1);
                    for(int j = 0; j < GameState.playerCount(); j++)
                        if(j != i && game.menuRows[10 + i][0] + game.menuRows[10 + i][1] == game.menuRows[10 + j][0] + game.menuRows[10 + j][1])
                            rollAgain = true;

                }

            // Row 14 holds the highest total in column 0 and its player in column 1. The strict
            // comparison keeps the first player found with that total.
            game.menuRows[14][0] = -1;
            for(int i = 0; i < GameState.playerCount(); i++)
                if(game.menuRows[10 + i][0] + game.menuRows[10 + i][1] > game.menuRows[14][0])
                {
                    game.menuRows[14][0] = game.menuRows[10 + i][0] + game.menuRows[10 + i][1];
                    game.menuRows[14][1] = i;
                }

            GameState.setStartPlayer(game.menuRows[14][1]);
            game.timer = 1000 * GameState.playerCount();
            game.setLabels(-1, 252);
        } else
        if(game.phase == 3)
            game.setLabels(-1, 252);
        else
        if(game.phase == 1)
        {
            resetSetup();
            // Rules rows 0..7 are choice rows with their choice counts in column 2. Rows 8 and 9
            // have one choice each and work as the two buttons that handleKey checks.
            setSetting(0, 66, 102, 3, 2, false);
            setSetting(1, 67, 3, 2, 1, true);
            setSetting(2, 68, 105, 5, 0, false);
            setSetting(3, 69, 110, 4, 2, false);
            setSetting(4, 70, 114, 4, 2, false);
            setSetting(5, 72, 118, 2, 0, false);
            setSetting(6, 71, 120, 3, 0, false);
            setSetting(7, 73, 98, 2, 1, false);
            setSetting(8, -2, 62, 1, 0, false);
            setSetting(9, -2, 74, 1, 0, false);
            game.setLabels(257, -1);
            // On a normal entry each row's current choice is loaded from GameState, using the
            // inverse of the mappings applied when saving.
            if(!advance)
            {
                int val;
                if(GameState.auctionState() == 0)
                    val = 0;
                else
                if(GameState.auctionState() == 1)
                    val = 1;
                else
                    val = 2;
                game.menuRows[0][3] = val;
                if(GameState.getMaxHouses() == 4)
                    val = 0;
                else
                    val = 1;
                game.menuRows[1][3] = val;
                if(GameState.getBonus() == -1)
                    val = 1;
                else
                if(GameState.getBonus() == 2500)
                    val = 2;
                else
                if(GameState.getBonus() == 5000)
                    val = 3;
                else
                if(GameState.getBonus() == 7500)
                    val = 4;
                else
                    val = 0;
                game.menuRows[2][3] = val;
                game.menuRows[3][3] = (GameState.getStartingMoney() / 5000) - 1;
                if(GameState.getSalary() == 0)
                    val = 0;
                else
                if(GameState.getSalary() == 1000)
                    val = 1;
                else
                if(GameState.getSalary() == 4000)
                    val = 3;
                else
                    val = 2;
                game.menuRows[4][3] = val;
                if(GameState.limitedBuildings())
                    val = 1;
                else
                    val = 0;
                game.menuRows[5][3] = val;
                game.menuRows[6][3] = GameState.getDeedsDealt() / 2;
                if(!GameState.isFreeParking())
                    val = 0;
                else
                    val = 1;
                game.menuRows[7][3] = val;
            } else
            {
                // After cursor 9 the rows keep the values just set up and focus stays on row 9.
                game.cursor = 9;
                game.setLabels(257, 251);
            }
        } else
        {
            game.setScreen(9);
        }
    }

    /**
     * Turns a key action into setup page moves. Actions 1 and 14 confirm, 13 goes back, and any
     * other action moves within or changes the option rows via handleOptionKey. Confirmation only
     * acts on specific rows: rows 0 and 9 on the player page, and rows 8 and 9 on the rules page.
     */
    public final void handleKey(int key, int action)
        throws IOException
    {
        switch(action)
        {
        case 1:
        case 14:
            if(game.phase == 0)
            {
                if(game.cursor == 0)
                {
                    updateState(2);
                    return;
                }
                if(game.cursor == 9)
                {
                    updateState(1);
                    return;
                }
                break;
            }
            if(game.phase == 2)
            {
                // Confirming the turn-order roll moves to phase 3 and clears the timer.
                updateState(3);
                game.timer = 0;
                return;
            }
            if(game.phase == 3)
            {
                updateState(4);
                return;
            }
            if(game.phase == 1)
            {
                if(game.cursor == 8)
                {
                    updateState(0);
                    return;
                }
                if(game.cursor == 9)
                {
                    updateState(1);
                    return;
                }
            }
            break;

        case 13:
            if(game.phase < 2)
            {
                // Setting phase to -1 before the call makes updateState skip saving the page, so
                // going back discards unsaved edits. Phase 0 goes to -1 and leaves setup, and
                // phase 1 goes to 0.
                int next = game.phase;
                game.phase = -1;
                updateState(next - 1);
            }
            if(game.phase < 0)
            {
                GameCanvas.loadGame();
                game.setScreen(2);
                return;
            }
            // From phase 2 onward, back acts the same as confirm.
            if(game.phase >= 2)
            {
                handleKey(key, 14);
                return;
            }
            break;

        default:
            if(game.phase < 2)
            {
                handleOptionKey(action);
                // On the player page, landing on a token row whose slot type is 0 moves once more,
                // so tokens of unused slots are skipped.
                if(game.phase == 0 && game.cursor > 0 && (game.cursor & 1) == 0 && game.menuRows[game.cursor - 1][3] == 0)
                    handleOptionKey(action);
            }
            break;
        }
    }

    /**
     * Marks all 16 menu rows as free by setting column 0 to -1, and clears the cursor so the next
     * add sets it again.
     */
    public final void resetSetup()
    {
        int i = 0;
        do
        {
            if(i >= 16)
                break;
            game.menuRows[i][0] = -1;
            i++;
        } while(true);
        game.cursor = -1;
    }

    /**
     * Puts a row in the first free slot. Columns are 0 flags, 1 text, 2 number of choices, 3
     * current choice and 4 invert. If all 16 rows are used the row is dropped. The first row added
     * gets the cursor.
     */
    public final void addSetting(int flags, int text, int action, int rc, boolean invert)
    {
        int i = 0;
        do
        {
            if(i >= 16)
                break;
            if(game.menuRows[i][0] == -1)
            {
                game.menuRows[i][0] = flags;
                game.menuRows[i][1] = text;
                game.menuRows[i][2] = action;
                game.menuRows[i][3] = rc;
                if(invert)
                    game.menuRows[i][4] = 1;
                else
                    game.menuRows[i][4] = 0;
                break;
            }
            i++;
        } while(true);
        if(game.cursor == -1)
            game.cursor = 0;
    }

    /**
     * Writes a row at a fixed index with the same column layout as addSetting: flags, text, choice
     * count, initial choice and invert. Indices outside 0..15 are ignored. The first row written
     * after resetSetup gets the cursor.
     */
    public final void setSetting(int screen, int flags, int action, int rc, int minCount, boolean invert)
    {
        if(screen < 0 || screen >= 16)
        {
            return;
        } else
        {
            game.menuRows[screen][0] = flags;
            game.menuRows[screen][1] = action;
            game.menuRows[screen][2] = rc;
            game.menuRows[screen][3] = minCount;
            if(invert)
                game.menuRows[screen][4] = 1;
            else
                game.menuRows[screen][4] = 0;
            if(game.cursor == -1)
                game.cursor = screen;
            return;
        }
    }

    /**
     * Handles keys on the current option page. Action 4 lowers the focused row's choice and 5
     * raises it, both wrapping within column 2's count. Actions 2 and 3 move the cursor to the
     * previous or next used row, wrapping round the 16 slots. After that, screen 3 writes its rows
     * into GameCanvas.settings, and screen 7 in phase 1 keeps the money and deeds rows consistent.
     */
    public final void handleOptionKey(int action)
        throws IOException
    {
        boolean move = false;
        int last = game.cursor;
        switch(action)
        {
        case 4:
        {
            int[] curRow = game.menuRows[game.cursor];
            curRow[3]--;
            // Below 0 the choice wraps to the last one. With 4 choices, 0 becomes 3.
            if(curRow[3] < 0)
                curRow[3] = curRow[2] - 1;
            move = true;
            break;
        }

        case 5:
        {
            int[] curRow = game.menuRows[game.cursor];
            curRow[3]++;
            if(curRow[3] >= curRow[2])
                curRow[3] = 0;
            move = true;
            break;
        }

        case 2:
            // Searches backwards for a used row. Returning to the starting row ends the search, so
            // a page with a single row does not loop forever.
            do
            {
                game.cursor--;
                if(game.cursor < 0)
                    game.cursor = 15;
                if(game.cursor == last)
                    break;
                if(game.menuRows[game.cursor][0] != -1)
                    break;
            } while(true);
            if(game.screenId == 3)
                if(game.menuRows[game.cursor][2] == 1)
                    game.setLabels(253, 251);
                else
                    game.setLabels(253, -1);
            break;

        case 3:
            do
            {
                game.cursor++;
                if(game.cursor >= 16)
                    game.cursor = 0;
                if(game.cursor == last)
                    break;
                if(game.menuRows[game.cursor][0] != -1)
                    break;
            } while(true);
            if(game.screenId == 3)
                if(game.menuRows[game.cursor][2] == 1)
                    game.setLabels(253, 251);
                else
                    game.setLabels(253, -1);
            break;

        case 1:
        case 14:
            // Confirming row 5 on screen 3 opens a yes/no question and waits for input.
            if(game.screenId == 3 && game.cursor == 5)
            {
                addLine(131);
                addLine(132);
                Game.addYesNo(menu, 64);
                menu.setDefault(2);
                game.waitingInput = true;
                game.setLabels(253, 251);
            }
            break;
        }
        if(game.screenId == 3)
        {
            // On screen 3, a change on row 2 to choice 1 triggers a vibration as feedback, and
            // changes on row 0 also call setSelection or refresh.
            if(move && game.cursor == 2 && game.menuRows[game.cursor][3] == 1)
                GameCanvas.vibrate(500);
            else
            if(move && game.cursor == 0 && game.menuRows[game.cursor][3] == 1)
                game.setSelection(0);
            else
            if(move && game.cursor == 0)
                Display2.refresh();
            // Each settings flag is recalculated from its row on every key press on screen 3. Row
            // 3 sets two flags: one when not 0, one when equal to 2.
            GameCanvas.settings[0] = game.menuRows[0][3] != 0;
            GameCanvas.settings[3] = game.menuRows[2][3] != 0;
            GameCanvas.settings[5] = game.menuRows[3][3] != 0;
            GameCanvas.settings[6] = game.menuRows[3][3] == 2;
            GameCanvas.settings[7] = game.menuRows[4][3] != 0;
        } else
        if(game.screenId == 7 && game.phase == 1)
        {
            int moneyRow[] = game.menuRows[3];
            int dealRow[] = game.menuRows[6];
            // Dealing deeds needs at least choice 2 of starting money (15000). Choosing deeds
            // raises money to that level, and lowering money below it resets deeds to 0.
            if(game.cursor == 6 && move)
            {
                if(dealRow[3] != 0 && moneyRow[3] <= 1)
                    moneyRow[3] = 2;
            } else
            if(game.cursor == 3 && move && moneyRow[3] < 2 && dealRow[3] != 0)
                dealRow[3] = 0;
        }
        // Rows with more than one choice show a different right label from single-choice button
        // rows.
        if(game.menuRows[game.cursor][2] > 1)
            game.setLabels(-2, -1);
        else
            game.setLabels(-2, 251);
    }

    /**
     * Flips the offered flag for card color when the selection is on that card's tile. The tile is
     * square 7 for color 0 or 22 for color 1, plus 40 when square is not 0 (right panel). Nothing
     * happens unless one of the two traders holds the card. Returns whether it toggled, so the
     * caller stops checking.
     */
    private boolean tryToggle(int square, int color)
    {
        int sel = 7;
        if(color != 0)
            sel = 22;
        if(square != 0)
            sel += 40;
        if(game.selected == sel && (GameState.getPlayer(game.selectedSlots[0]).hasCard(color) || GameState.getPlayer(game.selectedSlots[1]).hasCard(color)))
        {
            GameState.setCardOffered(color, !GameState.isCardOffered(color));
            game.changed = true;
            return true;
        }
        return false;
    }

    /**
     * Runs the trade screen through tradeStep. Step 0 picks the partner, 1 sets the money offer, 2
     * selects items and buttons, 4 is the exit message, 5 ignores input and 6 waits on a
     * confirmation. game.changed records whether the proposal has been edited. After each key, a
     * new selection rebuilds the scrolling info text, and a change of step resets the timers.
     */
    public final void handleTradeKey(int action)
        throws IOException
    {
        int last = game.selected;
        int lastStep = game.tradeStep;
        if(game.tradeStep == 5)
            return;
        switch(action)
        {
        case 2:
            // When moving up finds nothing, the selection is at the top, so the step goes back to
            // the money offer and the selection moves to 30.
            if(game.tradeStep == 2)
            {
                int tmp = game.selected;
                moveSelection(0);
                if(game.selected == tmp)
                {
                    game.tradeStep--;
                    game.selected = 30;
                }
            }
            break;

        case 3:
            if(game.tradeStep == 2)
                moveSelection(1);
            else
            if(game.tradeStep == 1)
            {
                game.tradeStep++;
                game.selected = 1;
            }
            break;

        case 4:
        case 19:
            if(game.tradeStep == 0 && action == 4)
            {
                // Moves to the previous player, wrapping round and skipping self and bankrupt
                // players. There must be at least one other non-bankrupt player, or this loop does
                // not end.
                do
                {
                    game.selectedSlots[1]--;
                    if(game.selectedSlots[1] < 0)
                        game.selectedSlots[1] = GameState.playerCount() - 1;
                } while(game.selectedSlots[1] == game.selectedSlots[0] || GameState.getPlayer(game.selectedSlots[1]).bankrupt);
                GameState.setTradePartner(game.selectedSlots[1], 1);
                drawFrame();
            } else
            if(game.tradeStep == 1)
            {
                // Lowers the offer by 100. If the result is not a multiple of 100 and not equal to
                // the partner's negated money, it is corrected by 100 minus the old remainder. For
                // 250 this gives 150, corrected to 200. changed is set only if the offer actually
                // moved.
                int before = GameState.getOffer();
                GameState.setOffer(GameState.getOffer() - 100);
                if(GameState.getOffer() % 100 != 0 && GameState.getOffer() != -GameState.getPlayer(game.selectedSlots[1]).money)
                    GameState.setOffer(GameState.getOffer() + (100 - before % 100));
                if(GameState.getOffer() != before)
                    game.changed = true;
            } else
            if(game.tradeStep == 2 && action == 4)
                moveSelection(2);
            break;

        case 5:
        case 20:
            if(game.tradeStep == 0 && action == 5)
            {
                do
                    game.selectedSlots[1] = (game.selectedSlots[1] + 1) % GameState.playerCount();
                while(game.selectedSlots[1] == game.selectedSlots[0] || GameState.getPlayer(game.selectedSlots[1]).bankrupt);
                GameState.setTradePartner(game.selectedSlots[1], 1);
                drawFrame();
            } else
            if(game.tradeStep == 1)
            {
                int before = GameState.getOffer();
                // Raises the offer by 100. If the result is not a multiple of 100 and not equal to
                // the active player's money, it is corrected by 100 plus the old remainder.
                GameState.setOffer(GameState.getOffer() + 100);
                if(GameState.getOffer() % 100 != 0 && GameState.getOffer() != GameState.getPlayer(game.selectedSlots[0]).money)
                    GameState.setOffer(GameState.getOffer() - (100 + before % 100));
                if(GameState.getOffer() != before)
                    game.changed = true;
            } else
            if(game.tradeStep == 2 && action == 5)
                moveSelection(3);
            break;

        case 13:
            // Side 0 can go back to step 0 and side 1 only to step 1. Going back further exits
            // through step 4.
            if(game.activeSide == 0 && game.tradeStep > 0 || game.activeSide == 1 && game.tradeStep > 1)
            {
                game.tradeStep--;
                game.selected = 30;
                if(game.tradeStep == 0)
                {
                    addOption(405, -1, 2);
                    addLine(162);
                    addLine(8);
                    menu.pack();
                }
                // When back reaches step 0 under trade mode 2 or a forced end, the trade ends
                // instead of returning to partner choice.
                if(game.tradeStep == 0 && (GameState.tradeMode() == 2 || game.forcedEnd))
                    game.tradeStep = 4;
            } else
            {
                game.tradeStep = 4;
            }
            if(game.tradeStep == 4)
            {
                addLine(160);
                addLine(8);
                game.setLabels(253, -1);
                game.waitingInput = true;
            }
            break;

        case 1:
        case 14:
            if(game.tradeStep < 2)
            {
                game.tradeStep++;
                if(game.tradeStep == 2)
                    game.selected = 1;
            } else
            if(game.tradeStep == 2)
            {
                // The four card tiles are tried first, left panel before right. tryToggle returns
                // true as soon as one matches, so at most one toggle happens.
                if(tryToggle(0, 0) || tryToggle(0, 1) || tryToggle(1, 0))
                    break;
                if(tryToggle(1, 1))
                    break;
                // A property owned by either trader toggles its marked state. Right-panel indices
                // are reduced modulo 40 to the same square.
                if(game.selected < 40 && (GameState.ownerOf(game.selected) == game.selectedSlots[0] || GameState.ownerOf(game.selected) == game.selectedSlots[1]))
                {
                    GameState.setMarked(game.selected, !GameState.isMarked(game.selected));
                    game.changed = true;
                    break;
                }
                if(game.selected >= 40 && (GameState.ownerOf(game.selected % 40) == game.selectedSlots[0] || GameState.ownerOf(game.selected % 40) == game.selectedSlots[1]))
                {
                    GameState.setMarked(game.selected % 40, !GameState.isMarked(game.selected % 40));
                    game.changed = true;
                    break;
                }
                // Square 0 is the submit button. After edits it shows a summary with optional
                // warnings, or an error message when nothing is marked, no money is offered and no
                // card is offered.
                if(game.selected % 40 == 0 && game.changed)
                {
                    boolean stuff = false;
                    for(int i = 0; i < 40; i++)
                        if(GameState.isMarked(i))
                            stuff = true;

                    if(GameState.getOffer() != 0)
                        stuff = true;
                    if(GameState.isCardOffered(0) || GameState.isCardOffered(1))
                        stuff = true;
                    if(!stuff)
                    {
                        addLine(79);
                        addLine(169);
                        addLine(405);
                        addLine(8);
                    } else
                    {
                        // lines counts the rows before the yes/no pair, plus one. Each warning and
                        // its spacer adds one, so setDefault(lines - 1) always focuses the first
                        // row that addYesNo adds.
                        int lines = 4;
                        addOption(156, -1, 2);
                        addLine(163);
                        addLine(405);
                        // The buildings warning is checked for the side that is not active.
                        if(GameState.sellsBuildings(game.activeSide != 0 ? 0 : 1))
                        {
                            addLine(167);
                            lines++;
                        }
                        if(GameState.receivesMortgaged(game.activeSide))
                        {
                            addLine(168);
                            lines++;
                        }
                        if(lines != 4)
                        {
                            addLine(405);
                            lines++;
                        }
                        Game.addYesNo(menu, 30);
                        menu.setDefault(lines - 1);
                        game.tradeStep = 6;
                    }
                    game.waitingInput = true;
                } else
                if(game.selected % 40 == 0 && !game.changed)
                {
                    int lines = 4;
                    addOption(154, -1, 2);
                    addLine(164);
                    addLine(405);
                    if(GameState.sellsBuildings(game.activeSide != 0 ? 0 : 1))
                    {
                        addLine(167);
                        lines++;
                    }
                    if(GameState.receivesMortgaged(game.activeSide))
                    {
                        addLine(168);
                        lines++;
                    }
                    if(lines != 4)
                    {
                        addLine(405);
                        lines++;
                    }
                    Game.addYesNo(menu, 31);
                    menu.setDefault(lines - 1);
                    game.waitingInput = true;
                    game.tradeStep = 6;
                } else
                if(game.selected % 40 == 10)
                    if(game.changed)
                    {
                        GameState.undoChanges();
                        game.changed = false;
                    } else
                    {
                        addOption(155, -1, 2);
                        addLine(165);
                        addLine(405);
                        Game.addYesNo(menu, 32);
                        menu.setDefault(3);
                        game.waitingInput = true;
                        game.tradeStep = 6;
                    }
            }
            break;
        }
        // After any move to a valid index, the scrolling text lists the square's name, its owner's
        // token or the unowned line, and its price.
        if(game.selected != last && game.selected >= 0 && game.selected < 80)
        {
            int sq = game.selected % 40;
            game.trackText.truncate(0);
            game.addMessage(262 + sq, 406);
            if(GameState.getKind(sq) > 0 && GameState.ownerOf(sq) >= 0)
            {
                game.addMessage(385, 409);
                game.addMessage(230 + GameState.getPlayer(GameState.ownerOf(sq)).token, 406);
            } else
            if(GameState.getKind(sq) > 0)
                game.addMessage(386, 406);
            game.valueText = formatMoney(GameState.priceOf(sq), true);
            game.addMessage(203, 409);
            game.appendText(game.valueText, 406);
            game.startScroll(0);
        }
        if(game.tradeStep != lastStep)
            game.resetTimers();
    }

    /**
     * Moves game.focusSlot on the board ring. Action 0 adds 1 and action 1 subtracts 1. Any other
     * action jumps to the square opposite on the other side: 30 - n for the bottom and top rows,
     * 50 - n for the side columns. For example 3 becomes 27, 15 becomes 35 and 10 becomes 40,
     * which wraps to 0. The result is wrapped into 0..39.
     */
    public final void advancePosition(int action)
    {
        if(action == 0)
            game.focusSlot++;
        else
        if(action == 1)
            game.focusSlot--;
        else
        if(game.focusSlot < 10)
            game.focusSlot = 30 - game.focusSlot - 0;
        else
        if(game.focusSlot < 20)
            game.focusSlot = 50 - game.focusSlot;
        else
        if(game.focusSlot < 30)
            game.focusSlot = 30 - game.focusSlot + 0;
        else
        if(game.focusSlot < 40)
            game.focusSlot = 20 - game.focusSlot + 30;
        if(game.focusSlot < 0)
            game.focusSlot += 40;
        game.focusSlot = game.focusSlot % 40;
    }

    /**
     * Handles keys while browsing the board. Confirm on a square with kind above 0 opens an action
     * menu for it. Arrow keys become ring steps or jumps that depend on which side the focus is
     * on. Back leaves to screen 13 or 29. When the focus changes, the track scrolls to it and the
     * info text and labels are rebuilt.
     */
    public final void handleBoardKey(int action)
        throws IOException
    {
        int last = game.focusSlot;
        int dir = -1;
        switch(action)
        {
        case 1:
        case 14:
            if(last < 0 || last >= 40 || GameState.getKind(last) <= 0)
                break;
            addLine(50);
            menu.setDefault(0);
            // The owner gets the build item (group kinds only) and a mortgage or unmortgage item.
            // Unmortgaging is offered only when there is enough money and no unpaid charge.
            if(GameState.ownerOf(last) == game.hoverSlot)
            {
                if(GameState.getKind(last) >= 1 && GameState.getKind(last) <= 8)
                    addMenuItem(51, 6);
                if(!GameState.isMortgaged(last))
                    addMenuItem(52, 7);
                else
                if(GameState.getPlayer(game.hoverSlot).money >= GameState.unmortgageCost(last) && !GameState.hasUnpaid())
                    addMenuItem(53, 7);
            } else
            {
                if(GameState.ownerOf(last) >= 0)
                {
                    addLine(385);
                    addLine(242 + GameState.ownerOf(last));
                } else
                {
                    addLine(386);
                }
                menu.setDefault(2);
            }
            addMenuItem(54, 8);
            if(!GameState.hasUnpaid())
                addMenuItem(49, 4);
            addMenuItem(55, -2);
            game.boardDialogOpen = false;
            game.waitingInput = true;
            break;

        case 2:
            // Up on the left column (10..19) steps +1, because indices grow upwards there. Up on
            // the bottom row 1..9 jumps to the top row. Up on 0 or 31..39 steps -1. The top row
            // 20..30 does not move.
            if(last >= 10 && last < 20)
            {
                dir = 0;
                break;
            }
            if(last <= 30 && last != 0)
            {
                if(last > 0 && last < 10)
                    dir = 2;
                break;
            }
            dir = 1;
            break;

        case 3:
            // Down steps -1 on the left column 11..20 and +1 on the right column 30..39, with 39
            // wrapping to 0. It jumps from the top row, and does not move on 0..10.
            if(last > 10 && last <= 20)
                dir = 1;
            else
            if(last >= 30)
                dir = 0;
            else
            if(last > 20 && last < 30)
                dir = 2;
            break;

        case 4:
            // Left steps +1 along the bottom row and -1 along the top row 21..30, and jumps from
            // the right column. The left column does not move.
            if(last >= 0 && last < 10)
                dir = 0;
            else
            if(last > 20 && last <= 30)
                dir = 1;
            else
            if(last > 30 && last < 40)
                dir = 2;
            break;

        case 5:
            // Right steps -1 along the bottom row 1..10 and +1 along the top row 20..29, and jumps
            // from the left column.
            if(last > 0 && last <= 10)
                dir = 1;
            else
            if(last >= 20 && last < 30)
                dir = 0;
            else
            if(last > 10 && last < 20)
                dir = 2;
            break;

        case 13:
            game.setScreen(game.playerTurn == -1 ? 13 : 29);
            return;
        }
        if(dir != -1)
            advancePosition(dir);
        int cur = game.focusSlot;
        if(last != cur)
        {
            // A focus outside 0..39 scrolls the track to the hovering player's position.
            if(cur >= 0 && cur < 40)
                game.track.scrollTo(cur, 250);
            else
                game.track.scrollTo(GameState.getPlayer(game.hoverSlot).position, 250);
            if(cur >= 0 && cur < 40)
            {
                game.trackText.truncate(0);
                game.addMessage(262 + cur, 406);
                if(GameState.getKind(cur) > 0 && GameState.ownerOf(cur) >= 0)
                {
                    game.addMessage(385, 409);
                    game.addMessage(230 + GameState.getPlayer(GameState.ownerOf(cur)).token, 406);
                } else
                if(GameState.getKind(cur) > 0)
                    game.addMessage(386, 406);
                game.symbolSet.selectFrame(0);
                game.startScroll(game.boardRect.y + squares[0].height + 1 + (game.symbolSet.frameHeight() - game.labelFont.lineHeight >> 1) - 1);
                if(GameState.getKind(game.focusSlot) >= 0)
                    game.setLabels(253, 251);
                else
                    game.setLabels(253, -1);
            }
        }
    }

    /**
     * Handles keys on the build screen for the focused square. Up and down ask GameState to build
     * or sell there. Left and right move to the previous or next square of the same kind owned by
     * hoverSlot. Confirm with a pending cost opens a yes/no showing the amount. Without one it
     * leaves like back: building is cancelled, screen 24 is shown and a confirm key is sent to it.
     */
    public final void handlePropertyKey(int action)
        throws IOException
    {
        switch(action)
        {
        case 1:
        case 14:
            if(GameState.pendingCost() != 0)
            {
                // The cost is shown without its sign. The sign only picks which of the two message
                // lines is added.
                game.valueText = formatNumber(GameState.pendingCost() < 0 ? -GameState.pendingCost() : GameState.pendingCost(), 256);
                game.tempText = GameCanvas.join(GameCanvas.getText(207), game.valueText);
                game.tempText = game.tempText.append(GameCanvas.getText(388));
                addLine(204);
                if(GameState.pendingCost() < 0)
                    addLine(206);
                else
                    addLine(205);
                addTextLine(game.tempText);
                addLine(405);
                Game.addYesNo(menu, 64);
                menu.setDefault(3);
                game.waitingInput = true;
                return;
            }
            // nothing offered: leave the trade like cancelling it
            // fall through

        case 13:
            GameState.cancelBuilding();
            game.setScreen(24);
            // Sends a confirm key press to screen 24 right after switching to it.
            game.keyPressed(0, 14, 0);
            break;

        case 2:
            GameState.canBuild(game.focusSlot, true);
            return;

        case 3:
            GameState.canSell(game.focusSlot, true);
            return;

        case 4:
            // Loops until it reaches a square owned by hoverSlot, so the starting square must be
            // owned by hoverSlot or the loop may not end.
            do
                game.focusSlot = GameState.findPrev(GameState.getKind(game.focusSlot), game.focusSlot);
            while(GameState.ownerOf(game.focusSlot) != game.hoverSlot);
            return;

        case 5:
            do
                game.focusSlot = GameState.findNext(GameState.getKind(game.focusSlot), game.focusSlot);
            while(GameState.ownerOf(game.focusSlot) != game.hoverSlot);
            return;
        }
    }

    /**
     * Runs the auction one state per call, using game.subState. The states are: 0, 2, 3 and 7 wait
     * for a dialog to close; 1 picks the next bidder and checks for the end; 4 and 5 show and
     * handle a human's action menu; 6 handles the bid amount; 8 leaves the auction. Computer
     * players bid in state 1 through auctionStep.
     */
    public final void updateAuction()
        throws IOException
    {
        switch(game.subState)
        {
        case 0:
            if(!game.waitingInput)
                game.subState = 1;
            break;

        case 1:
            // Moves playerTurn round the table to the next player whose bid state is 0 or above,
            // trying at most playerCount players.
            for(int i = 0; i < GameState.playerCount(); i++)
            {
                game.playerTurn++;
                if(game.playerTurn >= GameState.playerCount())
                    game.playerTurn = 0;
                if(GameState.bidStateOf(game.playerTurn) >= 0)
                    break;
            }

            int status = 0;
            // Outside auction state 2, lastBidder is cleared on every pass and status counts every
            // player. In state 2, status counts players whose bid state is not -1.
            if(GameState.auctionState() != 2)
            {
                game.lastBidder = -1;
                status = GameState.playerCount();
            } else
            {
                for(int i = 0; i < GameState.playerCount(); i++)
                    if(GameState.bidStateOf(i) != -1)
                        status++;

            }
            // In auction state 1, once a winner other than -1 or -3 is known, status is forced to
            // 0 to end the auction.
            if(GameState.auctionState() == 1 && GameState.auctionWinner() != -1 && GameState.auctionWinner() != -3)
                status = 0;
            // The auction ends when no players are left, or when the turn comes back to the last
            // bidder with no one outbidding. The result lists the winner and price, or no winner,
            // and then closeAuction runs.
            if(status < 1 || game.lastBidder == game.playerTurn)
            {
                addLine(173);
                if(GameState.highestBidder() >= 0)
                {
                    addLine(242 + GameState.highestBidder());
                    addLine(182);
                    addLine(262 + GameState.auctionSquare());
                    game.valueText = formatMoney(GameState.getBid(), true);
                    game.tempText = GameCanvas.join(GameCanvas.getText(183), game.valueText);
                    addTextLine(game.tempText);
                } else
                {
                    addLine(185);
                    addLine(405);
                    game.tempText = GameCanvas.join(GameCanvas.getText(238), GameCanvas.getText(184));
                    addTextLine(game.tempText);
                    addLine(262 + GameState.auctionSquare());
                }
                addLine(405);
                addLine(8);
                menu.pack();
                game.waitingInput = true;
                GameState.closeAuction();
                game.subState = 8;
            } else
            {
                if(!GameState.getPlayer(game.playerTurn).human)
                {
                    addLine(173);
                    addLine(242 + game.playerTurn);
                    int pos;
                    // auctionStep returning 15 means the computer did not bid. A return of 13 adds
                    // an extra message line after the bid.
                    if((pos = GameState.getPlayer(game.playerTurn).auctionStep()) != 15)
                    {
                        if(GameState.auctionState() == 1)
                        {
                            addLine(186);
                        } else
                        {
                            game.valueText = formatMoney(GameState.bidStateOf(game.playerTurn), true);
                            game.tempText = GameCanvas.join(GameCanvas.getText(186), game.valueText);
                            addTextLine(game.tempText);
                        }
                        if(pos == 13)
                            addLine(188);
                        game.lastBidder = game.playerTurn;
                    } else
                    {
                        addLine(187);
                    }
                    addLine(8);
                    menu.pack();
                    game.waitingInput = true;
                    game.subState = 2;
                } else
                if(game.playerTurn != game.lastMove)
                {
                    promptPlayer(game.playerTurn);
                    menu.pack();
                    game.waitingInput = true;
                    game.lastMove = game.playerTurn;
                    game.subState = 3;
                } else
                {
                    game.subState = 4;
                }
            }
            break;

        case 2:
            if(!game.waitingInput)
                game.subState = 1;
            break;

        case 3:
            if(!game.waitingInput)
                game.subState = 4;
            break;

        case 4:
            addOption(173, -1, 2);
            // The bid item is offered only when the player has more money than the current bid.
            if(GameState.getPlayer(game.playerTurn).money > GameState.getBid())
                addMenuItem(174, 10);
            addMenuItem(176, 12);
            addMenuItem(177, 8);
            addMenuItem(50, 5);
            menu.pack();
            menu.setDefault(0);
            game.dialogDone = false;
            game.setLabels(255, 251);
            game.subState = 5;
            break;

        case 5:
            if(game.dialogDone)
            {
                game.dialogDone = false;
                if(menu.getSelectedValue() == 11)
                    game.subState = 1;
                else
                if(menu.getSelectedValue() == 12)
                {
                    // Withdrawing sets the player's bid to -1, so state 1 skips them from then on.
                    GameState.setPlayerBid(game.playerTurn, -1);
                    game.subState = 1;
                } else
                if(menu.getSelectedValue() == 8)
                {
                    addLine(54);
                    showPropertyCard(GameState.auctionSquare(), false);
                    game.addLine(8);
                    menu.pack();
                    menu.center();
                    game.waitingInput = true;
                    game.focusLabel(-1);
                    game.setLabels(253, -1);
                    game.subState = 7;
                } else
                if(menu.getSelectedValue() == 5)
                {
                    game.setScreen(24);
                } else
                {
                    addOption(405, -1, 2);
                    if(GameState.auctionState() == 1)
                        addLine(180);
                    else
                    {
                        addLine(179);
                        addMenuItem(181, -1);
                    }
                    addOption(405, 0, 513);
                    addMenuItem(55, -2);
                    menu.pack();
                    menu.setDefault(1);
                    game.setLabels(253, 252);
                    game.subState = 6;
                }
            }
            break;

        case 6:
            if(game.dialogDone)
            {
                game.dialogDone = false;
                if(menu.getSelectedValue() == -1)
                {
                    // The quick raise bids one more than the current bid. If the player cannot
                    // afford it, the check below fails on -1 and the error message is shown.
                    if(GameState.getBid() + 1 <= GameState.getPlayer(game.playerTurn).money)
                    {
                        GameState.setPlayerBid(game.playerTurn, GameState.getBid() + 1);
                        game.lastBidder = game.playerTurn;
                        game.subState = 1;
                        break;
                    }
                } else
                if(menu.getSelectedValue() == -2)
                {
                    game.subState = 4;
                    break;
                }
                // An entered amount must be above the current bid and no more than the player's
                // money, or an error is shown and the menu opens again.
                if(menu.getSelectedValue() > GameState.getBid() && menu.getSelectedValue() <= GameState.getPlayer(game.playerTurn).money)
                {
                    GameState.setPlayerBid(game.playerTurn, menu.getSelectedValue());
                    game.lastBidder = game.playerTurn;
                    game.subState = 1;
                } else
                {
                    addLine(189);
                    addLine(190);
                    addLine(405);
                    addLine(8);
                    menu.pack();
                    game.waitingInput = true;
                    game.subState = 7;
                }
            }
            break;

        case 7:
            if(!game.waitingInput)
                game.subState = 4;
            break;

        case 8:
            if(!game.waitingInput)
            {
                // Clears the turn so the board stops showing an active bidder, then goes to screen
                // 37 if the current player went bankrupt, or to screen 13 otherwise.
                game.playerTurn = -1;
                if(GameState.current().bankrupt)
                    game.setScreen(37);
                else
                    game.setScreen(13);
            }
            break;
        }
    }

    /**
     * Adds a selectable row whose value is returned when chosen. It always uses flag 1.
     */
    public final void addMenuItem(int line, int value)
    {
        menu.setHeader(line, value, 1);
    }

    private void addLine(int line)
    {
        menu.addLine(line);
    }

    private void addTextLine(Text line)
    {
        menu.addRow(line);
    }

    /**
     * Like addMenuItem, but the caller picks the flags, which these methods use for headers and
     * layout rows.
     */
    private void addOption(int line, int value, int flags)
    {
        menu.setHeader(line, value, flags);
    }

    /**
     * Inserts a prebuilt text row, used for lines that join strings with formatted money.
     */
    private void addText(Text line, int value, int flags)
    {
        menu.insertRow(line, value, flags);
    }

    /**
     * Dialog that every menu-building method writes to. It must be assigned before any of them
     * runs.
     */
    public DialogBox menu;
    private GameCanvas canvas;
    private Game game;
    private GameState state;
    /**
     * Board size copied from the Game at construction. It is used for panel halves and distance
     * limits.
     */
    private int boardWidth;
    private int boardHeight;
    private Rect tmpRect;
    /**
     * Shared with game.slots: index i is square i's rectangle in the layout that was built last.
     */
    private Rect squares[];
}
