// The rules of chess for the stand-in's game rooms: a position from and to FEN, the legal moves
// (castling, en passant and promotion among them; none that leaves the own king in check), and
// the end states: checkmate, stalemate, and draws by insufficient material or the fifty-move rule.
package com.lansarel.stubs;

import java.util.ArrayList;
import java.util.List;

final class ChessRules {

    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /** board[rank 0..7 from rank 8][file 0..7 from a]; '.' is empty. */
    final char[][] b = new char[8][8];
    boolean whiteToMove = true;
    String castling = "KQkq";
    /** En passant target as {row, col}, or null. */
    int[] ep;
    int halfmove;
    int fullmove = 1;

    static ChessRules fromFen(String fen) {
        ChessRules p = new ChessRules();
        String[] f = fen.trim().split("\\s+");
        String[] ranks = f[0].split("/");
        if (ranks.length != 8) throw new IllegalArgumentException("bad fen");
        for (int r = 0; r < 8; r++) {
            int c = 0;
            for (char ch : ranks[r].toCharArray()) {
                if (Character.isDigit(ch)) {
                    for (int k = 0; k < ch - '0'; k++) p.b[r][c++] = '.';
                } else {
                    p.b[r][c++] = ch;
                }
            }
            if (c != 8) throw new IllegalArgumentException("bad fen");
        }
        p.whiteToMove = f.length < 2 || "w".equals(f[1]);
        p.castling = f.length > 2 ? f[2].replace("-", "") : "";
        p.ep = f.length > 3 && !"-".equals(f[3]) ? square(f[3]) : null;
        p.halfmove = f.length > 4 ? Integer.parseInt(f[4]) : 0;
        p.fullmove = f.length > 5 ? Integer.parseInt(f[5]) : 1;
        return p;
    }

    String fen() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < 8; r++) {
            int empty = 0;
            for (int c = 0; c < 8; c++) {
                if (b[r][c] == '.') {
                    empty++;
                    continue;
                }
                if (empty > 0) sb.append(empty);
                empty = 0;
                sb.append(b[r][c]);
            }
            if (empty > 0) sb.append(empty);
            if (r < 7) sb.append('/');
        }
        sb.append(whiteToMove ? " w " : " b ").append(castling.isEmpty() ? "-" : castling).append(' ')
                .append(ep != null ? name(ep[0], ep[1]) : "-").append(' ').append(halfmove).append(' ').append(fullmove);
        return sb.toString();
    }

    /** "e2" to {row, col}; null when it is no square. */
    static int[] square(String s) {
        if (s == null || s.length() != 2) return null;
        int c = s.charAt(0) - 'a', r = '8' - s.charAt(1);
        return c < 0 || c > 7 || r < 0 || r > 7 ? null : new int[] {r, c};
    }

    static String name(int r, int c) {
        return "" + (char) ('a' + c) + (char) ('8' - r);
    }

    private static boolean white(char p) {
        return Character.isUpperCase(p);
    }

    private boolean own(char p, boolean w) {
        return p != '.' && white(p) == w;
    }

    /** {fromR, fromC, toR, toC, promotion char or 0}. */
    private List<int[]> pseudo(boolean w) {
        List<int[]> out = new ArrayList<>();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                char p = b[r][c];
                if (!own(p, w)) continue;
                switch (Character.toLowerCase(p)) {
                    case 'p': pawn(out, r, c, w); break;
                    case 'n': steps(out, r, c, w, new int[][] {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}}); break;
                    case 'b': slides(out, r, c, w, new int[][] {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}); break;
                    case 'r': slides(out, r, c, w, new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}); break;
                    case 'q': slides(out, r, c, w, new int[][] {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}); break;
                    default:
                        steps(out, r, c, w, new int[][] {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}});
                        castle(out, r, c, w);
                }
            }
        }
        return out;
    }

    private void pawn(List<int[]> out, int r, int c, boolean w) {
        int d = w ? -1 : 1, start = w ? 6 : 1, last = w ? 0 : 7;
        int r1 = r + d;
        if (r1 < 0 || r1 > 7) return;
        if (b[r1][c] == '.') {
            addPawn(out, r, c, r1, c, last);
            if (r == start && b[r + 2 * d][c] == '.') out.add(new int[] {r, c, r + 2 * d, c, 0});
        }
        for (int dc = -1; dc <= 1; dc += 2) {
            int c1 = c + dc;
            if (c1 < 0 || c1 > 7) continue;
            boolean epHit = ep != null && ep[0] == r1 && ep[1] == c1;
            if (own(b[r1][c1], !w) || epHit) addPawn(out, r, c, r1, c1, last);
        }
    }

    private static void addPawn(List<int[]> out, int r, int c, int r1, int c1, int last) {
        if (r1 == last) {
            for (char pr : "qrbn".toCharArray()) out.add(new int[] {r, c, r1, c1, pr});
        } else {
            out.add(new int[] {r, c, r1, c1, 0});
        }
    }

    private void steps(List<int[]> out, int r, int c, boolean w, int[][] ds) {
        for (int[] d : ds) {
            int r1 = r + d[0], c1 = c + d[1];
            if (r1 >= 0 && r1 < 8 && c1 >= 0 && c1 < 8 && !own(b[r1][c1], w)) out.add(new int[] {r, c, r1, c1, 0});
        }
    }

    private void slides(List<int[]> out, int r, int c, boolean w, int[][] ds) {
        for (int[] d : ds) {
            for (int r1 = r + d[0], c1 = c + d[1]; r1 >= 0 && r1 < 8 && c1 >= 0 && c1 < 8; r1 += d[0], c1 += d[1]) {
                if (own(b[r1][c1], w)) break;
                out.add(new int[] {r, c, r1, c1, 0});
                if (b[r1][c1] != '.') break;
            }
        }
    }

    /** Castling: rights kept, squares between empty, king not in check and not passing through it. */
    private void castle(List<int[]> out, int r, int c, boolean w) {
        int home = w ? 7 : 0;
        if (r != home || c != 4 || attacked(r, 4, !w)) return;
        String k = w ? "K" : "k", q = w ? "Q" : "q";
        if (castling.contains(k) && b[home][5] == '.' && b[home][6] == '.' && b[home][7] == (w ? 'R' : 'r')
                && !attacked(home, 5, !w) && !attacked(home, 6, !w)) {
            out.add(new int[] {r, c, home, 6, 0});
        }
        if (castling.contains(q) && b[home][3] == '.' && b[home][2] == '.' && b[home][1] == '.'
                && b[home][0] == (w ? 'R' : 'r') && !attacked(home, 3, !w) && !attacked(home, 2, !w)) {
            out.add(new int[] {r, c, home, 2, 0});
        }
    }

    /** Whether a piece of side byWhite attacks (r, c). */
    boolean attacked(int r, int c, boolean byWhite) {
        int d = byWhite ? 1 : -1;
        for (int dc = -1; dc <= 1; dc += 2) {
            int pr = r + d, pc = c + dc;
            if (pr >= 0 && pr < 8 && pc >= 0 && pc < 8 && b[pr][pc] == (byWhite ? 'P' : 'p')) return true;
        }
        int[][] kn = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};
        for (int[] k : kn) {
            int r1 = r + k[0], c1 = c + k[1];
            if (r1 >= 0 && r1 < 8 && c1 >= 0 && c1 < 8 && b[r1][c1] == (byWhite ? 'N' : 'n')) return true;
        }
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                if (dr == 0 && dc == 0) continue;
                boolean diag = dr != 0 && dc != 0;
                for (int r1 = r + dr, c1 = c + dc, n = 1; r1 >= 0 && r1 < 8 && c1 >= 0 && c1 < 8; r1 += dr, c1 += dc, n++) {
                    char p = b[r1][c1];
                    if (p == '.') continue;
                    if (white(p) == byWhite) {
                        char l = Character.toLowerCase(p);
                        if (l == 'q' || (diag ? l == 'b' : l == 'r') || (n == 1 && l == 'k')) return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    boolean inCheck(boolean w) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (b[r][c] == (w ? 'K' : 'k')) return attacked(r, c, !w);
            }
        }
        return false;
    }

    private ChessRules copy() {
        ChessRules p = new ChessRules();
        for (int r = 0; r < 8; r++) p.b[r] = b[r].clone();
        p.whiteToMove = whiteToMove;
        p.castling = castling;
        p.ep = ep;
        p.halfmove = halfmove;
        p.fullmove = fullmove;
        return p;
    }

    private void apply(int[] m) {
        char p = b[m[0]][m[1]];
        boolean w = white(p);
        boolean pawn = Character.toLowerCase(p) == 'p';
        boolean capture = b[m[2]][m[3]] != '.';
        if (pawn && ep != null && m[2] == ep[0] && m[3] == ep[1] && m[1] != m[3]) {
            b[m[0]][m[3]] = '.';
            capture = true;
        }
        b[m[2]][m[3]] = m[4] != 0 ? (w ? Character.toUpperCase((char) m[4]) : (char) m[4]) : p;
        b[m[0]][m[1]] = '.';
        if (Character.toLowerCase(p) == 'k' && Math.abs(m[3] - m[1]) == 2) {
            int rookFrom = m[3] == 6 ? 7 : 0, rookTo = m[3] == 6 ? 5 : 3;
            b[m[0]][rookTo] = b[m[0]][rookFrom];
            b[m[0]][rookFrom] = '.';
        }
        ep = pawn && Math.abs(m[2] - m[0]) == 2 ? new int[] {(m[0] + m[2]) / 2, m[1]} : null;
        for (int[] sq : new int[][] {{m[0], m[1]}, {m[2], m[3]}}) {
            if (sq[0] == 7 && sq[1] == 4) castling = castling.replace("K", "").replace("Q", "");
            if (sq[0] == 0 && sq[1] == 4) castling = castling.replace("k", "").replace("q", "");
            if (sq[0] == 7 && sq[1] == 7) castling = castling.replace("K", "");
            if (sq[0] == 7 && sq[1] == 0) castling = castling.replace("Q", "");
            if (sq[0] == 0 && sq[1] == 7) castling = castling.replace("k", "");
            if (sq[0] == 0 && sq[1] == 0) castling = castling.replace("q", "");
        }
        halfmove = pawn || capture ? 0 : halfmove + 1;
        if (!w) fullmove++;
        whiteToMove = !w;
    }

    List<int[]> legal() {
        List<int[]> out = new ArrayList<>();
        for (int[] m : pseudo(whiteToMove)) {
            ChessRules next = copy();
            next.apply(m);
            if (!next.inCheck(whiteToMove)) out.add(m);
        }
        return out;
    }

    /**
     * Plays from-to (promotion "q", "r", "b" or "n"; a queen when none is given) if it is legal for
     * the side to move; returns false and changes nothing otherwise.
     */
    boolean move(String from, String to, String promotion) {
        int[] f = square(from), t = square(to);
        if (f == null || t == null) return false;
        char pr = promotion != null && promotion.length() == 1 ? Character.toLowerCase(promotion.charAt(0)) : 'q';
        for (int[] m : legal()) {
            if (m[0] == f[0] && m[1] == f[1] && m[2] == t[0] && m[3] == t[1] && (m[4] == 0 || m[4] == pr)) {
                apply(m);
                return true;
            }
        }
        return false;
    }

    /** Only kings, or kings with one bishop or knight. */
    boolean insufficientMaterial() {
        int minors = 0;
        for (char[] row : b) {
            for (char p : row) {
                char l = Character.toLowerCase(p);
                if (l == 'p' || l == 'r' || l == 'q') return false;
                if (l == 'b' || l == 'n') minors++;
            }
        }
        return minors <= 1;
    }
}
