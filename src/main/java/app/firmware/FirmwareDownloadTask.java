/*
 * Asks an update server which update parts exist for a device and downloads each listed part into
 * one ZIP file. call first encodes the time token in two layers, then queries the server, checks
 * that the reply names the same hardware version, and then handles font, resource, firmware with
 * its patch, and gps in that order. For each part, parseResource reads its keys, downloadFile
 * fetches it with length and MD5 checks, and writeToZip adds it and posts it to itemCallback.
 * md5Digest, timeToken and errorMessage are shared by all these steps. The constructor opens the
 * ZIP file and call closes it, so each instance serves one call.
 */
package app.firmware;

import android.net.Uri;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.Application;
import org.brirarix.action.R;
import app.action.ui.BackgroundTask;

/**
 * Задача загрузки файлов обновления.
 * Формирует ZIP с загруженными частями.
 */
public class FirmwareDownloadTask implements Callable {

    /**
     * Shared by both token-encoding layers and by every download check, which is why each use
     * starts with reset.
     */
    public final MessageDigest md5Digest;
    public final ZipOutputStream zipOutput;
    public final String deviceToken;
    public final String hardwareVersion;
    public final String deviceSource;
    public final Application.Callback<String> stringCallback;
    public final Application.Callback<FirmwareItem> itemCallback;
    /**
     * call replaces this with its encoded form. That encoded value is then appended to each
     * download link and stored as each item's version.
     */
    public String timeToken;
    /**
     * Holds the last error written, so a later failure overwrites an earlier one and a later
     * success does not clear it. call returns it, so null means no error was recorded.
     */
    public String errorMessage;


    public FirmwareDownloadTask(File file, String dToken, String tToken, String mver, String dsrc, Application.Callback<String> strcb, Application.Callback<FirmwareItem> fecb) throws FileNotFoundException, NoSuchAlgorithmException {
        deviceToken = dToken;
        timeToken = tToken;
        hardwareVersion = mver;
        deviceSource = dsrc;

        stringCallback = strcb;
        itemCallback = fecb;
        md5Digest = MessageDigest.getInstance("MD5");
        // Opens the target file for writing right away, and throws FileNotFoundException if it
        // cannot be created.
        zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }


    @Override
    public Object call() {

        // Первый слой: к time дописываются первые 4 байта его MD5.
        md5Digest.reset();
        // getBytes uses the platform default charset, both here and for the device token below.
        md5Digest.update(timeToken.getBytes());
        byte[] md5 = md5Digest.digest();
        StringBuilder out = new StringBuilder(timeToken.length() + 8);
        out.append(timeToken);
        // Appends eight hex digits, so a token "abc" becomes "abc" followed by 8 digits, 11
        // characters in all.
        for (int i = 0; i < 4; i++)
            out.append(String.format("%02x", md5[i] & 0xFF));
        timeToken = out.toString();

        // Второй слой: XOR с MD5 токена устройства, результат в hex.
        int offset = 0;
        int tLen = timeToken.length();
        md5Digest.reset();
        md5Digest.update(deviceToken.getBytes());
        md5 = md5Digest.digest();
        out.setLength(0);
        // Each character is XORed with the next MD5 byte, cycling through all 16, and written as
        // two hex digits. An 11-character token therefore becomes 22 hex characters, and & 0xFF
        // keeps only the low 8 bits of each XOR.
        for (int i = 0; i < tLen; i++) {
            out.append(String.format("%02x", (md5[offset] ^ timeToken.charAt(i)) & 0xFF));
            offset = (offset + 1) % md5.length;
        }
        timeToken = out.toString();

        String response;
        try {
            // The whole reply must parse as one JSON object; otherwise JSONException sends control
            // to the firmware_not_found message.
            response = fetchConstrResponse(deviceToken, timeToken, hardwareVersion, deviceSource);
            JSONObject jObject = new JSONObject(response);

            // A server error text takes precedence over every other check.
            if (jObject.has("errortext")) {
                errorMessage = Application.instance.getString(R.string.ota_error, jObject.getString("errortext"));

            } else if (!hardwareVersion.equals(jObject.getString("hardwareVersion"))) {
                errorMessage = Application.instance.getString(R.string.firmware_not_compatible_to_device);

            } else {
                // One buffer serves all parts. downloadFile resets it before each download and
                // parseResource copies it into item.data. When no download takes place, an item
                // may carry earlier bytes, but its fileName stays null, so writeToZip skips it.
                try (ByteArrayOutputStream blobOutput = new ByteArrayOutputStream()) {
                    FirmwareItem item;

                    // Отдельный item для каждой части.
                    try {
                        item = parseResource(jObject, "font", blobOutput);
                        writeToZip(item);
                    }catch (JSONException e) {}

                    try {
                        try {
                            // Any missing resourceApps key, including Name or Desc read after a
                            // download, makes the code fall back to the plain resource keys.
                            item = parseResource(jObject, "resourceApps", blobOutput); // resourceApps предпочтительнее resource.
                        } catch (JSONException e) {
                            item = parseResource(jObject, "resource", blobOutput);
                        }
                        writeToZip(item);
                    }catch (JSONException e) {}

                    try {
                        FirmwareItem patch = null;
                        // A missing firmware key also skips the patch, because both sit in one try
                        // block.
                        item = parseResource(jObject, "firmware", blobOutput);

                        writeToZip(item);

                        // Патч получает имя прошивки с суффиксом .patch1
                        String fName = item.fileName + ".patch1";
                        patch = parseResource(jObject, "patch", blobOutput);
                        // The rename applies only when the patch download produced a name;
                        // otherwise fileName stays null and writeToZip skips the patch.
                        if (patch.fileName != null) patch.fileName = fName;
                        writeToZip(patch);
                    } catch (JSONException e) {}

                    try {
                        item = parseResource(jObject, "gps", blobOutput);
                        writeToZip(item);
                    } catch (JSONException e) {}
                }
            }

        } catch(JSONException e) {
            // JSON errors from the server reply and I/O errors from the request both end in this
            // same message.
            errorMessage = Application.instance.getString(R.string.firmware_not_found);
        } catch (IOException e) {
            errorMessage = Application.instance.getString(R.string.firmware_not_found);
        }

        try {
            // Closing writes the ZIP central directory. It runs after JSON and I/O errors too, so
            // parts written before a failure remain in the file.
            zipOutput.close();
        } catch(IOException e) {
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }


    // Добавить файл в ZIP
    public final void writeToZip(FirmwareItem item) {
        // Items without a file name are left out of the ZIP. This covers parts with a length of 0
        // or less and parts whose download failed.
        if (item.fileName != null) {
            ZipEntry entry = new ZipEntry(item.fileName);
            // The description goes into the entry's extra field as raw default-charset bytes.
            if (item.description != null)
                entry.setExtra(item.description.getBytes());
            // The item is posted before its entry is written, so the callback can see an item
            // whose write then fails.
            Application.postDelayedCallback(itemCallback, item, 0);
            try {
                zipOutput.putNextEntry(entry);
                zipOutput.write(item.data);
                zipOutput.closeEntry();
            } catch (IOException e) {
                errorMessage = e.getMessage();
            }
        }
    }

    // Запрашиваем у конструктора информацию о файлах
    public final String fetchConstrResponse(String token, String timeToken, String hwVersion, String source) throws IOException {
        // Only tokenConstr passes through Uri.encode; the time token is already plain hex. callid
        // carries the current time in milliseconds, so it differs between requests.
        String str = "https://updates.example/constr/?" +
                "&deviceSource=" + source +
                "&hardwareVersion=" + hwVersion +
                // закодированное время
                "&time=" + timeToken +
                // токен устройства
                "&tokenConstr=" + Uri.encode(token) +
                "&callid=" + System.currentTimeMillis() +
                // версия приложения
                "&app_version=org.brirarix.action_2.11.8" +
                // язык пользователя
                "&lang=" + Locale.getDefault().getLanguage();

        URL url = new URL(str);
        StringBuffer response;

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setRequestMethod("GET");

        // On a non-success HTTP reply getInputStream throws IOException, which call turns into
        // firmware_not_found.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {     // Автоматически закроет BufferedReader после
            String line;
            response = new StringBuffer();

            // Every line gets a trailing newline, so the text ends in whitespace, which JSONObject
            // parsing ignores.
            while((line = br.readLine()) != null) {
                response.append(line);
                response.append("\n");
            }
        } finally {
            con.disconnect();
        }
        return response.toString();
    }


    // Разбираем описание части из ответа и загружаем её
    public final FirmwareItem parseResource(JSONObject jsonObject, String payload, OutputStream output) throws JSONException {
        FirmwareItem item = new FirmwareItem();
        // version is the encoded time token, not the part's own version, which goes to
        // versionLabel.
        item.version = timeToken;
        item.payload = payload;
        item.url = jsonObject.getString(payload + "Url");
        // The hex digest is left-padded with zeros to 32 characters, for example "abc" becomes 29
        // zeros plus "abc". Each pair of digits then becomes one byte, so "ff" parses to 255 and
        // casts to -1.
        StringBuilder s = new StringBuilder(jsonObject.getString(payload + "Md5"));
        item.md5 = new byte[16];
        while (s.length() < item.md5.length * 2) {
            s.insert(0, "0");
        }
        for (int i = 0; i < item.md5.length; i++) {
            item.md5[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        // A length of 0 or less skips both the Version key and the download, which leaves fileName
        // null.
        item.length = Integer.parseInt(jsonObject.getString(payload + "Length"));
        if (item.length > 0) {
            item.versionLabel = jsonObject.getString(payload + "Version");
            item.fileName = downloadFile(item.url, item.length, item.md5, output);
            if (item.fileName == null && item.token != null) {
                new Thread(new BackgroundTask(item, "DOWNLOAD_ERROR")).start();
            }
        }

        // Название и описание могут быть в Base64
        String name = jsonObject.getString(payload + "Name");
        item.shortName = name;
        try {
            item.shortName = new String(Base64.decode(name, Base64.DEFAULT));
        } catch (IllegalArgumentException ignore) {
        }

        String desc = jsonObject.getString(payload + "Desc");
        item.description = desc;
        try {
            item.description = new String(Base64.decode(desc, Base64.DEFAULT));
        } catch (IllegalArgumentException ignore) {
        }

        // toByteArray copies the buffer, so resetting it for the next part leaves this item's
        // bytes intact.
        if (output instanceof ByteArrayOutputStream) item.data = ((ByteArrayOutputStream) output).toByteArray();
        return item;
    }


    // Загружаем простой файл. Проверка md5 и length
    public final synchronized String downloadFile(String link, int size, byte[] md5, OutputStream output) {
        String fileName = null;
        // The time parameter is appended on every call, including each redirect hop.
        String andTime = link + "&time=" + timeToken;
        HttpsURLConnection httpsConnection = null;

        try {
            URL url = new URL(andTime);
            httpsConnection = (HttpsURLConnection) url.openConnection();

            int responseCode = httpsConnection.getResponseCode();

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    break;

                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // The redirect target goes through the same size and MD5 checks and writes
                    // into the same output.
                    link = httpsConnection.getHeaderField("Location");
                    fileName = downloadFile(link, size, md5, output);
                    return fileName;

                default:
                    // Any other status code is reported with the code, and the result is null.
                    errorMessage = "No file to download. Server replied HTTP code: " + responseCode;
                    return null;
            }

            String disposition = httpsConnection.getHeaderField("Content-Disposition");
            int contentLength = httpsConnection.getContentLength();

            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                // With "attachment; filename="fw.bin"; x=1", the text after "filename=" is cut at
                // the first ";", trimmed and stripped of quotes, which gives fw.bin. A "filename="
                // at index 0 is rejected as well.
                if (index > 0) {
                    fileName = disposition.substring(index + 9).split(";")[0].trim().replace("\"", "");

                } else {
                    errorMessage = Application.instance.getString(R.string.ota_download_filename_bad, andTime);
                    return null;
                }

            } else {
                // extracts file name from URL
                fileName = url.getPath().substring(url.getPath().lastIndexOf("/") + 1);
            }

            // The declared Content-Length must equal the size the server listed; an absent header
            // reads as -1 and fails here.
            if (contentLength == size) {
                InputStream inputStream = httpsConnection.getInputStream();

                // Both the digest and a ByteArrayOutputStream are cleared so bytes from a previous
                // part or attempt do not mix in. Any other kind of stream simply receives the
                // bytes appended.
                md5Digest.reset();
                if (output instanceof ByteArrayOutputStream)
                    ((ByteArrayOutputStream) output).reset();
                byte[] byteChunk = new byte[4096];
                int n;

                while ((n = inputStream.read(byteChunk)) != -1) {
                    output.write(byteChunk, 0, n);
                    md5Digest.update(byteChunk, 0, n);
                }
                inputStream.close();

                // Проверка целостности
                byte[] actualMd5 = md5Digest.digest();
                // Compares all 16 bytes of the streamed digest with the expected digest; on a
                // mismatch the bytes stay in output, but null is returned.
                if (!Arrays.equals(actualMd5, md5)) {
                    errorMessage = Application.instance.getString(R.string.ota_download_md5_bad, fileName, Arrays.toString(md5), Arrays.toString(actualMd5));
                    return null;
                }

            } else {
                errorMessage = Application.instance.getString(R.string.ota_download_length_bad, fileName, contentLength, size);
                return null;
            }

        } catch (IOException ex) {
            errorMessage = ex.toString();
            return null;
        } finally {
            // Runs on every return path, including the error returns and the redirect return.
            if (httpsConnection != null) httpsConnection.disconnect();
        }
        return fileName;
    }
}
