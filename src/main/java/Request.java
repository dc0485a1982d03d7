import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * クライアントとサーバ間の通信データに対する抽象モデル。<p>
 */
public abstract class Request implements ProtocolStrings {
    /** リクエスト完了時のコールバック */
    public LoadListener callback = null;

    /** このリクエストのリトライ残数 */
    private int retriesLeft = 3;

    /** 通信エラー (ConnectionNotFound) の発生回数 */
    private int errorCount = 0;

    /**
     * 追加でリクエストするRequestを保持するリスト<br/>
     * デフォルトでインスタンス化する。
     */
    protected ImageBatch subRequests = new ImageBatch();


    /**
     * サブリクエストを追加する。
     */
    public final void addSubRequest(Request request) {
        if (null == subRequests) {
            // The field starts non-null, so this runs only after it has been set to null.
            subRequests = new ImageBatch(2);
        }
        subRequests.add(request);
    }


    /**
     * サーバ側の更新に依存しないデータに対するリクエストか否かを確認する。<p>
     * デフォルトで常時 false。
     */
    public boolean isCacheable() {
        return false;
    }


    /**
     * 通信エラー発生時に呼び出される。<p>
     * リトライ残数を減らす。{@code e} が ConnectionNotFound のときは、 
     * エラー回数を更新する。
     * @param e エラー
     * @return {@link #shouldAbort()} の結果
     */
    public final boolean shouldRetry(IOException e) {
        // Once retries run out, errors stop being counted, so errorCount never exceeds 3. The
        // result comes from shouldAbort either way.
        if (0 != retriesLeft) {
            retriesLeft--;

            if (e instanceof ConnectionNotFoundException) {
                errorCount++;
            }
        }

        return shouldAbort();
    }


    /**
     * リトライ残数があれば 1 つ消費する。
     * @return リトライ可能な場合は true、そうでない場合は false
     */
    public final boolean consumeRetry() {
        if (0 != retriesLeft) {
            retriesLeft--;
            return true;
        }

        return false;
    }


    /**
     * {@code shouldRetry} から呼び出される、サブクラス固有の判定。デフォルトで常時 false。
     */
    protected boolean shouldAbort() {
        return false;
    }


    /**
     * 通信エラー回数が 3 に達しているか否かを検証する。
     * @return 通信エラー回数が 3 に達している場合は true、そうでない場合は false
     */
    public final boolean hasTooManyErrors() {
        // The exact comparison is enough because errorCount cannot pass 3 between resets.
        if (3 == errorCount) {
            return true;
        }
        return false;
    }


    /**
     * リクエストの内容を書き込む。
     * @param stream サーバへの送信ストリーム
     * @exception IOException データ転送エラー時にスローされる
     */
    public abstract void write(DataOutputStream stream) throws IOException;


    /**
     * レスポンスを読み込む。
     */
    public abstract Object read(DataInputStream stream)
            throws StatusException, FormatException, XmlPullParserException, IOException;


    /**
     * リトライ回数、通信エラー数をリセットする。
     */
    public final void reset() {
        // Restores the same starting values as the field initializers.
        retriesLeft = 3;
        errorCount = 0;
    }


    /**
     * リトライ回数が残っているか否かを検証する。
     * @return リトライ回数が残っている場合は true、そうでない場合は false
     */
    public final boolean hasRetriesLeft() {
        if (retriesLeft > 0) {
            return true;
        }

        return false;
    }

}
