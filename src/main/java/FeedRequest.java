/*
 * Serializes a client request as a WBXML document and parses the WBXML reply, with subclasses
 * supplying their own body through writeRequest and parseResponse. write emits a clientfeed root
 * with a client header describing the device, then each sub-request's body in reverse order, then
 * this request's body. read installs the same code-page tables on a FeedParser stored in
 * xmlParser, so parseResponse and the static helpers can walk the stream. It also records the
 * response timestamp and any update element, and clears the parser when done. parseLocation and
 * skipElement are helpers for those subclass parsers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

/**
 * クライアントとサーバ間の通信のためのデータ定義クラス。<p>
 */
public abstract class FeedRequest extends Request {

    /** レスポンス解析中のパーサ */
    protected FeedParser xmlParser = null;

    /**
     * サーバから取得したバージョン情報を保持する。
     */
    public SettingEntry updateInfo = null;


    /**
     * まとめて送信対象となっているすべてのサブリクエストを書き込んだのち、自身のデータを書き込む。
     */
    public final void write(DataOutputStream stream) throws IOException {
        // Code pages 0 and 1 must use the same string tables that read installs on the parser, or
        // tokens would not match.
        WbxmlSerializer encoder = new FeedSerializer();
        encoder.setTagTable(0, ProtocolStrings.tagNames);
        encoder.setAttrStartTable(0, ProtocolStrings.attributeNames);
        encoder.setAttrValueTable(0, ProtocolStrings.enumNames);
        encoder.setTagTable(1, ProtocolStrings.htmlTags);
        encoder.setAttrStartTable(1, ProtocolStrings.paletteKeys);
        encoder.setAttrValueTable(1, ProtocolStrings.noStrings);

        encoder.setOutput(stream, "utf-8");
        encoder.startDocument("utf-8", null);

        encoder.startTag("", "clientfeed");
        encoder.startTag("", "client");
        // The client element carries device identity, platform, version, time zone and locale for
        // the server.
        encoder.attribute("",
                "clientid", Settings.getInstance().getDeviceId());
        encoder.attribute("",
                "platform", System.getProperty("microedition.platform"));
        encoder.attribute("",
                "clientver", Settings.VERSION);
        // getRawOffset gives the standard offset from GMT in milliseconds, without daylight
        // saving.
        encoder.attribute("",
                "gmtoffset", Integer.toString(TimeZone.getDefault().getRawOffset()));
        encoder.attribute("",
                "locale", System.getProperty("microedition.locale"));
        // The setting is encoded in the attribute name itself; the value is always empty.
        String notificationType;
        if (Settings.getInstance().isNotify()) {
            notificationType = "mapping_HEX";
        } else {
            notificationType = "mapping_INT";
        }
        encoder.attribute("", notificationType, "");
        encoder.endTag("", "client");
        int subRequestCount = subRequests.count;
        // Sub-requests are written last-added first, before this request's own body.
        for (int i = subRequestCount - 1; i >= 0; i--) {
            FeedRequest subRequest = (FeedRequest) subRequests.get(i);
            subRequest.writeRequest(encoder);
        }
        writeRequest(encoder);
        encoder.endTag("", "clientfeed");
        encoder.endDocument();
    }


    /**
     * レスポンス全体のパースを実装する。<p>
     * &lt;response&gt; 要素の処理結果を戻り値で返す。
     * @throws IOException 入力形式の不正もしくは通信エラー時に発生
     */
    public final Object read(DataInputStream stream)
            throws StatusException, XmlPullParserException, IOException {
        Object result = null;
        try {
            // Kept in a field so parseResponse, called below, reads from the same parser.
            xmlParser = new FeedParser();

            xmlParser.setTagTable(0, ProtocolStrings.tagNames);
            xmlParser.setAttrStartTable(0, ProtocolStrings.attributeNames);
            xmlParser.setAttrValueTable(0, ProtocolStrings.enumNames);

            xmlParser.setTagTable(1, ProtocolStrings.htmlTags);
            xmlParser.setAttrStartTable(1, ProtocolStrings.paletteKeys);
            xmlParser.setAttrValueTable(1, ProtocolStrings.noStrings);

            xmlParser.readFrom(stream, "utf-8");

            boolean hasNext = true;
            while (hasNext) {
                // XmlPullParser event codes: 2 is a start tag and 1 is end of document; all other
                // tokens are skipped.
                switch (xmlParser.nextToken()) {
                    case 2:
                        // 開始タグ
                        if (xmlParser.getName().intern() == "response") {
                            String syncString =
                                    xmlParser.getAttributeValue("", "timestamp");
                            // A malformed timestamp is ignored and the stored sync time stays as
                            // it was.
                            if (null != syncString) {
                                try {
                                    long serverTime = Long.parseLong(syncString);
                                    Settings.getInstance().setSyncTime(serverTime);
                                } catch (NumberFormatException nfe) {}
                            }
                            // If several response elements appear, the last one's result is
                            // returned.
                            result = parseResponse();
                        } else if (xmlParser.getName().intern() == "update") {
                            String version =
                                    xmlParser.getAttributeValue("", "clientver");
                            String url =
                                    xmlParser.getAttributeValue("", "uri");
                            String forceFlag =
                                    xmlParser.firstAvailable(ProtocolStrings.forceFlags);
                            // Advances to the element's text, which becomes the update
                            // description.
                            xmlParser.nextToken();
                            // The update is forced only when a flag was found and it is not the
                            // same object as the "force_FALSE" literal.
                            boolean force = (null != forceFlag && "force_FALSE" != forceFlag);
                            updateInfo = new SettingEntry(
                                    force, version, url, xmlParser.getText());
                        }
                        break;

                    case 1:
                        // 文書の終端
                        hasNext = false;
                        break;
                }
            }
        } finally {
            // Cleared even when parsing throws, so no parser outlives a read call.
            xmlParser = null;
        }

        return result;
    }


    /**
     * サーバ側にこのリクエストの内容を送信するために、必要な情報を書き込む。
     * @param encoder XML エンコーダ
     * @see #write(DataOutputStream)
     */
    protected abstract void writeRequest(WbxmlSerializer encoder) throws IOException;


    /**
     * レスポンスのパースを実装する。
     * @throws IOException 表現フォーマットの不正や転送エラー時にスローされる
     */
    protected abstract Object parseResponse()
            throws StatusException, XmlPullParserException, IOException;


    // utilities


    /**
     * {@link BaseRequest#writeBody(WbxmlSerializer)} から呼び出すためのユーティリティ。 {@code name}, {@code value} をもとに &lt;param&gt; 要素を定義する。
     * @param encoder XML エンコーダ
     * @param name 名前
     * @param value 値
     * @throws IOException 書き込みエラー時に発生
     */
    protected static void writeParam(WbxmlSerializer encoder, String name, String value)
            throws IOException {
        // Emits a param element with the name as an attribute and the value as its text.
        encoder.startTag("", "param");
        encoder.attribute("", "name", name);
        encoder.text(value);
        encoder.endTag("", "param");
    }


    /**
     * {@link #parseResponse()} から呼び出すためのユーティリティ。場所情報 &lt;location&gt; を解釈して情報を保持する
     * {@code CellLocation2} を返す。
     * @param xmlParser 各要素を走査するパーサ
     * @return セルの位置情報
     * @throws IOException 受信ストリームからの情報の取得に失敗した場合に発生
     */
    protected static CellLocation2 parseLocation(FeedParser xmlParser)
            throws XmlPullParserException, IOException {
        // Every attribute is read from the current start tag before the parser moves on to the
        // text.
        CellLocation2 cell = new CellLocation2();
        cell.cellId = xmlParser.getAttributeValue("", "cellid");
        cell.lac = xmlParser.getAttributeValue("", "lac");
        cell.mcc = xmlParser.getAttributeValue("", "mcc");
        cell.mnc = xmlParser.getAttributeValue("", "mnc");

        String signalStrength = xmlParser.getAttributeValue("", "signalstrength");
        // Unparseable numeric attributes are ignored and leave their fields unset.
        if (null != signalStrength) {
            try {
                cell.signalStrength = new Float(Float.parseFloat(signalStrength));
            } catch (NumberFormatException nfe) {}
        }

        String accuracy = xmlParser.getAttributeValue("", "accuracy");
        if (null != accuracy) {
            try {
                cell.accuracy = new Integer(Integer.parseInt(accuracy));
            } catch (NumberFormatException nfe) {}
        }

        String longitude = xmlParser.getAttributeValue("", "long");
        String latitude = xmlParser.getAttributeValue("", "lat");
        try {
            // A position is created only when both coordinates are present and non-empty; if
            // either fails to parse it is dropped to null.
            if (null != longitude && null != latitude
                    && !longitude.equals("") && !latitude.equals("")) {
                cell.position = new GeoPosition();
                cell.position.longitude = Float.parseFloat(longitude);
                cell.position.latitude = Float.parseFloat(latitude);
            }
        } catch (NumberFormatException nfe) {
            cell.position = null;
        }

        String placeSize = xmlParser.getAttributeValue("", "placesize");
        String mapSize = xmlParser.getAttributeValue("", "mapsize");
        String mapScale = xmlParser.getAttributeValue("", "zoom");

        // One try covers all three values, so a failure such as placesize "300", outside the byte
        // range, also skips mapsize and zoom.
        try {
            if (null != placeSize) {
                cell.placeSize = new Byte(Byte.parseByte(placeSize));
            }
            if (null != mapSize) {
                cell.mapSize = new Byte(Byte.parseByte(mapSize));
            }
            if (null != mapScale) {
                cell.zoom = new Byte(Byte.parseByte(mapScale));
            }
        } catch (NumberFormatException nfe) {}

        String gpsTimestamp = xmlParser.getAttributeValue("", "timestamp");
        if (null != gpsTimestamp) {
            try {
                // The attribute is scaled by 1000 before storing, e.g. "12" becomes 12000.
                cell.timestamp = new Long(Long.parseLong(gpsTimestamp) * 1000L);
            } catch (NumberFormatException nfe) {}
        }

        // テキスト
        if (4 == xmlParser.nextToken()) {
            cell.description = xmlParser.getText();
            xmlParser.nextToken();
        }

        // The description is never left null.
        if (null == cell.description) {
            cell.description = "";
        }
        // 終了タグ
        xmlParser.require(3, "", "location");

        return cell;
    }


    /**
     * 現在の要素を、同名の終了タグまで読み飛ばす。
     * @param xmlParser 解析器
     * @throws IOException 読み込みエラー時に発生
     */
    protected static void skipElement(FeedParser xmlParser)
            throws XmlPullParserException, IOException {
        // Only a start tag makes the parser advance; other states leave the position unchanged.
        switch (xmlParser.getEventType()) {
            case 2:
                // 開始タグ
                String tagName = xmlParser.getName().intern();
                boolean skipping = true;
                // Reads tokens until an end tag with the same name as the start tag.
                while (skipping) {
                    switch (xmlParser.nextToken()) {
                        case 3:
                            // 終了タグ
                            String endTagName = xmlParser.getName().intern();
                            if (endTagName == tagName) {
                                skipping = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            // A text event needs no skipping and is left as is.
            case 4:
                // テキスト
                break;

            // Any other event prints a stack trace and returns without moving the parser.
            default:
                new Exception().printStackTrace();
                break;
        }
    }
}
