/*
 * Draws an 8x8 chess board from the piece-placement field of a FEN string and turns taps into move
 * requests named by algebraic squares. Every drawing and touch coordinate passes through the
 * screenToBoard helpers, so flipping the view never touches the board array. A first tap selects a
 * piece. A second tap cancels, moves the selection to a same-coloured piece, or reports the move.
 * The board changes only through parsePiecePlacement, so a caller must push a new FEN to show a
 * move.
 */
package com.lansarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public class ChessBoardView extends View {

    public interface OnMoveListener {
        void onMoveRequested(String from, String to);
    }

    private final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private @Nullable OnMoveListener moveListener;

    /**
     * Indexed [row][file], with '\0' for an empty square. Row 0 is the first FEN rank, which is
     * rank 8.
     */
    private char[][] board = new char[8][8];
    private boolean whiteAtBottom = true;
    private String fenPiecePlacement = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR";

    /**
     * Selected square in board coordinates. A value of -1 means nothing is selected, and both
     * fields are always set or cleared together.
     */
    private int selRow = -1;
    private int selFile = -1;

    public ChessBoardView(Context c) {
        super(c);
        init();
    }

    public ChessBoardView(Context c, @Nullable AttributeSet a) {
        super(c, a);
        init();
    }

    private void init() {
        lightPaint.setColor(0xFFF0D9B5);
        darkPaint.setColor(0xFFB58863);
        hlPaint.setColor(0x8800FF00);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
        parsePiecePlacement(fenPiecePlacement);
    }

    public void setWhiteAtBottom(boolean whiteAtBottom) {
        this.whiteAtBottom = whiteAtBottom;
        invalidate();
    }

    public void setPiecePlacementFromFen(@Nullable String fen) {
        if (fen == null || fen.trim().isEmpty()) return;
        // Only the first whitespace-separated field is used, so a full FEN line yields just its
        // piece placement.
        String[] p = fen.trim().split("\\s+");
        fenPiecePlacement = p[0];
        parsePiecePlacement(fenPiecePlacement);
        invalidate();
    }

    /**
     * Clears the board first, so a placement without exactly eight ranks leaves an empty board
     * rather than stale pieces.
     */
    private void parsePiecePlacement(String placement) {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                board[i][j] = '\0';
            }
        }
        String[] ranks = placement.split("/");
        if (ranks.length != 8) return;
        for (int row = 0; row < 8; row++) {
            String r = ranks[row];
            int f = 0;
            for (int i = 0; i < r.length(); i++) {
                char ch = r.charAt(i);
                if (Character.isDigit(ch)) {
                    // A digit skips that many empty files, e.g. rank "4P3" puts 'P' at file 4,
                    // which is e.
                    f += ch - '0';
                } else if (f < 8) {
                    board[row][f] = ch;
                    f++;
                }
            }
        }
    }

    public void setOnMoveListener(@Nullable OnMoveListener listener) {
        this.moveListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Forces a square view from the smaller offered size, so cell = width / 8 fits both axes.
        int s = Math.min(w, h);
        setMeasuredDimension(s, s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / 8f;
        textPaint.setTextSize(cell * 0.52f);
        for (int sr = 0; sr < 8; sr++) {
            for (int sc = 0; sc < 8; sc++) {
                int br = screenToBoardRow(sr);
                int bf = screenToBoardFile(sc);
                // Colour comes from screen coordinates. Flipping maps each axis to 7 minus itself,
                // which keeps the parity of the sum, so every board square keeps its colour in
                // either orientation.
                boolean light = (sr + sc) % 2 == 0;
                Paint cp = light ? lightPaint : darkPaint;
                float left = sc * cell;
                float top = sr * cell;
                float right = (sc + 1) * cell;
                float bottom = (sr + 1) * cell;
                canvas.drawRect(left, top, right, bottom, cp);
                if (selRow == br && selFile == bf) {
                    canvas.drawRect(left, top, right, bottom, hlPaint);
                }
                char p = board[br][bf];
                if (p != '\0') {
                    drawPiece(canvas, p, left + cell / 2f, top + cell * 0.62f);
                }
            }
        }
    }

    /** 解除选中高亮。 */
    public void clearSelection() {
        selRow = -1;
        selFile = -1;
        invalidate();
    }

    private void drawPiece(Canvas canvas, char p, float cx, float baselineY) {
        String g = pieceSymbol(p);
        canvas.drawText(g, cx, baselineY, textPaint);
    }

    /** 标准棋子 Unicode 符号。 */
    private static String pieceSymbol(char p) {
        switch (p) {
            case 'K': return "\u2654";
            case 'Q': return "\u2655";
            case 'R': return "\u2656";
            case 'B': return "\u2657";
            case 'N': return "\u2658";
            case 'P': return "\u2659";
            case 'k': return "\u265a";
            case 'q': return "\u265b";
            case 'r': return "\u265c";
            case 'b': return "\u265d";
            case 'n': return "\u265e";
            case 'p': return "\u265f";
            default: return "?";
        }
    }

    private int screenToBoardRow(int sr) {
        // Flipping reverses both axes. With black at the bottom, screen row 0 shows board row 7,
        // which is rank 1.
        return whiteAtBottom ? sr : (7 - sr);
    }

    private int screenToBoardFile(int sc) {
        return whiteAtBottom ? sc : (7 - sc);
    }

    /**
     * Row 0 is rank 8, so (row 6, file 4) gives "e2" and (0, 0) gives "a8".
     */
    private static String toAlgebraic(int row, int file) {
        return "" + (char) ('a' + file) + (8 - row);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cell = getWidth() / 8f;
        int a = event.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            // Stops parent containers from intercepting the gesture. Returning true on DOWN is
            // what lets the later UP arrive here.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Only UP acts, so after a drag the square under the lifted finger counts.
        if (a != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        // Clamped to 0..7 so a touch outside the view still maps to a square. For example, width
        // 800 gives cell 100, and x = 250 maps to column 2.
        int sc = clamp((int) (x / cell), 0, 7);
        int sr = clamp((int) (y / cell), 0, 7);
        int br = screenToBoardRow(sr);
        int bf = screenToBoardFile(sc);
        char piece = board[br][bf];
        // First tap: only an occupied square becomes selected, and an empty one just redraws.
        if (selRow < 0) {
            if (piece != '\0') {
                selRow = br;
                selFile = bf;
            }
            invalidate();
            return true;
        }
        if (br == selRow && bf == selFile) {
            selRow = -1;
            selFile = -1;
            invalidate();
            return true;
        }
        char from = board[selRow][selFile];
        // Letter case gives the side, so tapping another piece of the same side moves the
        // selection to it instead of reporting a move.
        if (piece != '\0' && Character.isUpperCase(from) == Character.isUpperCase(piece)) {
            selRow = br;
            selFile = bf;
            invalidate();
            return true;
        }
        // Any other target, empty or opposing, is reported as it is. The selection is cleared
        // whether or not a listener is set.
        String fromAlg = toAlgebraic(selRow, selFile);
        String toAlg = toAlgebraic(br, bf);
        if (moveListener != null) {
            moveListener.onMoveRequested(fromAlg, toAlg);
        }
        selRow = -1;
        selFile = -1;
        invalidate();
        return true;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
