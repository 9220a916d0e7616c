/*
 * Downloads a remote XML metadata file into a temp file, parses XML from that file, any file, a
 * stream or an asset into a DOM, and looks up firmware or help entries in the parsed Document.
 * getMetaInfo records the download target in metaFile, and the no-argument parseXml reads that
 * field, so getMetaInfo has to be called, and its download finished, before that overload is used.
 * The lookup methods take any parsed Document and return the first matching entry or null.
 * compareVersion and isNeedInit are static helpers that compare dotted version strings part by
 * part.
 */
package com.draratro.filemgr.startup;

import android.content.Context;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.webapi.HttpTool;
import com.draratro.filemgr.webapi.WebApiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * バージョンチェック
 */
public class VersionChecker {

    /** コンテキスト. */
    Context context;

    /** タスク実行. */
    Executor executor = new WebApiHelper.ThreadPerTaskExecutor();

    /** 情報ファイル. */
    File metaFile;

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     */
    public VersionChecker(Context context) {
        // The context is later used to read the update_meta_url string resource and to open asset
        // files.
        this.context = context;
    }

    /**
     * ファームウェア情報格納クラス
     */
    public static class FirmwareInfo {

        /** モデル名 */
        public String model;

        /** 最新バージョン */
        public String version;

        /** API セットID */
        public String apisetId;

        /** ダウンロードURL */
        public String url;

        /**
         * デバッグ用
         */
        @Override
        public String toString() {
            return "[" + model + "," + version + ","
                    + apisetId + "," + url + "]";
        }
    }

    /**
     * ヘルプ情報格納クラス
     */
    public static class HelpInfo {

        /**
         * Copied from the helpdata element's application-id attribute.
         */
        public String appId;

        /**
         * Copied from the url child element's target-version attribute.
         */
        public String targetVer;

        /**
         * Holds the whole comma-separated languages attribute, not just the code that matched.
         */
        public String language;

        /**
         * Text of the url element, with [LANGCODE] already replaced by the requested language
         * code.
         */
        public String url;

        /**
         * デバッグ用
         */
        @Override
        public String toString() {
            return "[" + appId + "," + targetVer + "," + language + "," + url + "]";
        }
    }

    /**
     * 情報ファイル
     * @return 情報ファイル
     * @throws IOException IO例外
     */
    public File getMetaInfoFile() throws IOException {
        // Asks the shared TemporaryFileManager for a temp file with the arguments metaInfo and
        // xml; getMetaInfo downloads into this file.
        return TemporaryFileManager.getInstance()
               .getTempFile("metaInfo", "xml");
    }

    /**
     * ファームウェア情報ファイル
     * @return ファームウェア情報ファイル
     * @throws IOException IO例外
     */
    public File getFWFile() throws IOException {
        // Same pattern with the arguments firmware and bin.
        return TemporaryFileManager.getInstance()
                .getTempFile("firmware", "bin");
    }

    /**
     * ヘルプファイル
     * @return ヘルプファイル
     * @throws IOException IO例外
     */
    public File getHelpFile() throws IOException {
        // Same pattern with the arguments helpdata and zip.
        return TemporaryFileManager.getInstance()
                .getTempFile("helpdata", "zip");
    }

    /**
     * 情報ファイルのダウンロード
     * update_meta_url でインターネット上のXMLファイルを読みに行くことに注意
     * @return Future
     * @throws IOException IO例外
     */
    public FutureTask<Void> getMetaInfo() throws IOException {

        String surl = context.getString(R.string.update_meta_url);
        // Kept in the field so that parseXml() can later read the same file that is handed to the
        // download.
        metaFile = getMetaInfoFile();

        // ファイルのダウンロード
        return HttpTool.downloadFile(context, surl, metaFile);
    }

    /**
     * 情報ファイルの解析
     * @return Document
     * @throws FileNotFoundException ファイル例外
     * @throws SAXException XML例外
     * @throws IOException IO例外
     * @throws ParserConfigurationException XML例外
     */
    public Document parseXml()
            throws SAXException, IOException, ParserConfigurationException {
        // metaFile is null until getMetaInfo has run, and the file is only complete once the
        // returned task has finished.
        return parseXml(metaFile);
    }

    /**
     * 情報ファイルの解析
     * @param file File
     * @return Document
     * @throws FileNotFoundException ファイル例外
     * @throws SAXException XML例外
     * @throws IOException IO例外
     * @throws ParserConfigurationException XML例外
     */
    public Document parseXml(File file)
            throws SAXException, IOException, ParserConfigurationException {
        LogMgr.debug("called.", file);
        Document dom;
        // The stream is closed in the finally block, so it is released even when parsing throws.
        FileInputStream in = new FileInputStream(file);
        try {
            dom = parseXml(in);
        } finally {
            in.close();
        }
        return dom;
    }

    /**
     * 情報ファイルの解析
     * @param in InputStream
     * @return Document
     * @throws SAXException XML例外
     * @throws IOException IO例外
     * @throws ParserConfigurationException XML例外
     */
    public Document parseXml(InputStream in)
            throws SAXException, IOException, ParserConfigurationException {
        LogMgr.debug("called.", in);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // 外部エンティティを解決しない
        try {
            // With this feature set, any document containing a DOCTYPE declaration is rejected;
            // parsers that do not support the feature throw ParserConfigurationException, which is
            // caught so parsing goes ahead without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 未対応のパーサではそのまま続行
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // This overload never closes the stream; the overloads that open a stream close it
        // themselves.
        return builder.parse(in);
    }

    /**
     * 情報ファイルの解析
     * assetsに含まれているXMLファイルを読みに行くことに注意
     * @param fileName AssetManager に含まれるXMLファイル名
     * @return Document
     * @throws FileNotFoundException ファイル例外
     * @throws SAXException XML例外
     * @throws IOException IO例外
     * @throws ParserConfigurationException XML例外
     */
    public Document parseXmlForAssets(String fileName)
            throws SAXException, IOException, ParserConfigurationException {
        LogMgr.debug("called.", fileName);

        InputStream is = context.getAssets().open(fileName);
        // The asset stream is closed here after parsing, because parseXml(InputStream) leaves it
        // open.
        Document dom = parseXml(is);
        is.close();
        return dom;
    }

    /**
     * ファームウェア情報の取得
     * @param dom Document
     * @param model モデルID
     * @return ファームウェア情報、該当なしの場合 null
     */
    public FirmwareInfo getFirmwareInfo(Document dom, String model) {

        // ルート取得
        Element root = dom.getDocumentElement();
        LogMgr.debug("root", root, root.getTagName());

        // ノード取得
        NodeList nodeList = root.getElementsByTagName("firmware");

        FirmwareInfo info;
        for (int idx = 0;idx < nodeList.getLength();idx++) {

            // 対象のノードを取得
            Node nd = nodeList.item(idx);

            // ノードの属性を取得
            NamedNodeMap map = nd.getAttributes();

            // 属性値を取得
            Node model_id = map.getNamedItem("model-id");
            // Every firmware element is expected to carry model-id, version, apiset-id and url,
            // because the log call below reads all four values before the model is checked.
            Node version = map.getNamedItem("version");
            Node apiset_id = map.getNamedItem("apiset-id");
            Node url = map.getNamedItem("url");

            LogMgr.debug("node", model_id.getNodeValue(),
                    version.getNodeValue(), apiset_id.getNodeValue(),
                    url.getNodeValue());

            // The first firmware element in document order whose model-id equals model wins, and
            // later duplicates are ignored; model must not be null, since equals is called on it.
            if (model.equals(model_id.getNodeValue())) {
                // モデルが一致
                info = new FirmwareInfo();

                info.model = model_id.getNodeValue();
                info.version = version.getNodeValue();
                info.apisetId = apiset_id.getNodeValue();
                info.url = url.getNodeValue();

                return info;
            }
        }

        // Reached when no firmware element matches, including when the document has none at all.
        return null;
    }

    /**
     * ヘルプ情報の取得
     * @param dom Document
     * @param appId アプリID
     * @param targetVer 対象バージョン
     * @param language 言語コード
     * @return ヘルプ情報、該当なしの場合 null
     */
    public HelpInfo getHelpInfo(Document dom, String appId, String targetVer,
            String language) {

        // ルート取得
        Element root = dom.getDocumentElement();
        LogMgr.debug("root", root, root.getTagName());

        // ノード取得
        NodeList helpdata = root.getElementsByTagName("helpdata");

        // getElementsByTagName finds helpdata elements at any depth under the root, in document
        // order.
        for (int idx = 0;idx < helpdata.getLength();idx++) {

            // 対象のノードを取得
            Node nd = helpdata.item(idx);

            // ノードの属性を取得
            NamedNodeMap map = nd.getAttributes();

            // 属性値を取得
            Node application_id = map.getNamedItem("application-id");

            // Only direct children are scanned, and these include whitespace text nodes, which the
            // name check below skips.
            NodeList urldata = nd.getChildNodes();

            for (int lidx = 0;lidx < urldata.getLength();lidx++) {

                Node url = urldata.item(lidx);

                if (!url.getNodeName().equals("url")) {
                    continue;
                }

                // ノードの属性を取得
                NamedNodeMap umap = url.getAttributes();

                // 属性値を取得
                Node target_version = umap.getNamedItem("target-version");
                Node languages = umap.getNamedItem("languages");

                // The url element's first child is taken as its text, which holds the link.
                LogMgr.debug("node", application_id.getNodeValue(),
                        target_version.getNodeValue(),
                        languages.getNodeValue(),
                        url.getFirstChild().getNodeValue());

                // アプリIDと対象バージョンが一致するヘルプエントリ
                if (appId.equals(application_id.getNodeValue())
                        && (targetVer.equals(target_version.getNodeValue()))) {

                    // 対象言語一覧を分解して、一致する言語コードがある場合
                    String[] codes = languages.getNodeValue().split(",");

                    // The codes are not trimmed, so a list written as "en, ja" yields " ja", which
                    // does not match ja.
                    for (int l = 0;l < codes.length;l++) {
                        if (language.equals(codes[l])) {
                            // 言語コード一致
                            HelpInfo info = new HelpInfo();

                            info.appId = application_id.getNodeValue();
                            info.targetVer = target_version.getNodeValue();
                            info.language = languages.getNodeValue();
                            info.url = url.getFirstChild().getNodeValue();

                            // 言語コードを置換
                            info.url = info.url.replace("[LANGCODE]",
                                    language);

                            return info;
                        }
                    }
                }
            }
        }

        // Null when no url entry matches the application ID, the target version and the language
        // together.
        return null;
    }

    /**
     * メジャー,マイナーバージョン比較
     * @param target 比較対象バージョン
     * @param cur 現在のバージョン
     * @param depth 深さ
     * @return 比較値
     */
    public static int compareVersion(String target, String cur, int depth) {
        LogMgr.debug("called.", target, cur, depth);

        // Splits on dots and lowercase letters, so 1.2a3 gives 1, 2 and 3, and 1..2 gives an empty
        // middle part.
        String[] target_version = target.split("[\\.a-z]");
        String[] cur_version = cur.split("[\\.a-z]");
        int compareValue;
        // Both strings need at least depth parts after splitting. Empty or non-numeric parts count
        // as 0, and only the sign of the result is meaningful: 1.10.0 against 1.9.5 at depth 2
        // returns 10 - 9 = 1.
        for (int idx = 0;idx < depth;idx++) {
            int t = parseInt(target_version[idx], 0);
            int c = parseInt(cur_version[idx], 0);
            compareValue = t - c;
            if (compareValue != 0) {
                return compareValue;
            }
        }
        return 0;
    }
    //整数化[ ここから ]
    /**
     * 整数に変換します。
     * <p>
     * 変換に失敗した場合は、既定の値が返されます。
     * </p>
     * @param s 変換する文字列表現
     * @param defaultValue 変換に失敗した場合の既定の値
     * @return 引数 s によって表される数値と等しい 32 ビット符号付き整数。
     *      ただし、 s が null または、数値表現でない、
     *      あるいは、数値として許容された範囲外の場合は、 既定の値 を返します。
     */
    static int parseInt(String s, int defaultValue) {
        int returnValue;
        try {
            // Integer.parseInt throws NumberFormatException for null, empty, non-numeric and
            // out-of-range input, and all of these yield defaultValue.
            returnValue = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            returnValue = defaultValue;
        }
        return returnValue;
    }
    //整数化[ ここまで]

    /**
     * 初期化が必要かを判定します。
     * @param pwsFwVer FWバージョン
     * @return 1.0.0 以下で初期化が必要な場合 true
     */
    public static boolean isNeedInit(String pwsFwVer) {
        // 1.0.0 gives 0 and 0.9.9 gives -1, so both return true, while 1.0.1 gives 1 and returns
        // false; pwsFwVer needs three parts.
        int result = VersionChecker.compareVersion(pwsFwVer, "1.0.0", 3);
        return result <= 0;
    }

}
