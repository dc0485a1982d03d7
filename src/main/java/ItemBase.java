import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * レイアウト要素の基底クラス。<p>
 */
public abstract class ItemBase implements Persistable {
    /** レイアウトで求めた内容の高さ */
    protected int contentHeight;

    /** レイアウトで求めた内容の幅 */
    protected int contentWidth;
    /** 可視か否か */
    protected boolean visible;
    /** コンテナサイズへの追従設定（X 方向） */
    private boolean stretchX;
    /** コンテナサイズへの追従設定（Y 方向） */
    private boolean stretchY;
    /** レイアウトスタイルのフラグ集合 */
    protected int flags;

    /** 幅のデフォルト値 */
    protected int width;
    /** 高さのデフォルト値 */
    protected int height;

    /** 所有者へのリンク */
    protected transient FormItem owner;


    /**
     * レイアウトを実装する。
     * @param owner オーナーのフォーム要素
     * @param firstWidth 最初の行の幅
     * @param availableWidth 利用できる幅
     */
    protected abstract void layout(FormItem owner, int firstWidth, int availableWidth);


    /**
     * 描画処理を実装する。
     * @param x X 座標
     * @param y Y 座標
     * @param left 行の左端
     * @param right 行の右端
     * @param graphics 描画ターゲット
     */
    protected abstract void paint(int x, int y, int left, int right, Graphics graphics);


    /**
     * このレイアウト要素に対して、読み込んだスタイルを適用する。
     * @param style スタイル
     */
    protected void loadStyle(PropertyTable style) {
        // Note the mapping: flags come from layout, width from padY, and height from spacing.
        flags = style.layout;
        width = style.padY;
        height = style.spacing;

        // Both low bits set stretches X only; bit value 2 alone stretches Y only. So flags 3 gives
        // X, 2 gives Y, and 1 or 0 gives neither.
        if ((flags & 3) == 3) {
            stretchX = true;
        } else {
            stretchX = false;
            if ((flags & 2) == 2) {
                stretchY = true;
                return;
            }
        }
        stretchY = false;
    }


    /**
     * イベントを受け取る。デフォルトでは何もしない。
     * @param type イベントの種類
     * @param content 対象の領域
     */
    public void onEvent(long type, BoundingBox content) {}


    /** 表示時に呼び出される。デフォルトでは何もしない。 */
    public void onShow() {}


    /**
     * ストリームから値を読み込む。
     * @param stream 格納済みのデータストリーム
     */
    public void read(DataInputStream stream) throws IOException {
        // The field order must match write exactly, including height before width.
        contentHeight = stream.readInt();
        contentWidth = stream.readInt();
        visible = stream.readBoolean();
        stretchX = stream.readBoolean();
        stretchY = stream.readBoolean();
        flags = stream.readInt();
        height = stream.readInt();
        width = stream.readInt();
    }


    /**
     * ストリームに値を書き込む。
     * @param stream 格納先のデータストリーム
     */
    public void write(DataOutputStream stream) throws IOException {
        // The field order must match read exactly.
        stream.writeInt(contentHeight);
        stream.writeInt(contentWidth);
        stream.writeBoolean(visible);
        stream.writeBoolean(stretchX);
        stream.writeBoolean(stretchY);
        stream.writeInt(flags);
        stream.writeInt(height);
        stream.writeInt(width);
    }


    /**
     * このアイテムがフォーカスを受け付けるか否かを決める。デフォルトでは常に true。
     * @param item 対象のフォーム要素
     * @return 受け付ける場合は true
     */
    protected boolean canFocus(FormItem item) {
        return true;
    }


    /**
     * {@code item} を描画する。
     * @param item 描画対象
     * @param x 描画座標
     * @param y 描画座標
     * @param screenWidth 描画範囲
     * @param screenHeight 描画範囲
     * @param graphics 描画ターゲット
     */
    public static void paintItem(Drawable item, int x, int y,
                                 int screenWidth, int screenHeight,
                                 Graphics graphics) {
        // The overload used is chosen by the argument's static type.
        item.paint(x, y, screenWidth, screenHeight, graphics);
    }


    /**
     * {@code item} を描画する。
     * @param item 描画対象
     * @param x 描画座標
     * @param y 描画座標
     * @param width 描画範囲
     * @param height 描画範囲
     * @param graphics 描画ターゲット
     */
    public static void paintItem(Primitive item, int x, int y, int width, int height,
                                 Graphics graphics) {
        item.paint(x, y, width, height, graphics);
    }
}
