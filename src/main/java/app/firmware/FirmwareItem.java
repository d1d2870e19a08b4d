/*
 * Holds one downloadable update part: its server metadata, its downloaded bytes and an install
 * state with a percent. setState records a state change, starts a BackgroundTask when token is
 * set, and asks the listener screen to schedule the next step. It then refreshes the matching
 * install button in the InstallActivity list. applyStatus maps status words, or a bare number,
 * onto setState. decodePreview turns a PNG payload into palette bitmap bytes.
 */
package app.firmware;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Scanner;

import app.fileformat.extra.PaletteBitmap;
import app.fileformat.PngFormat;
import imaging.BitmapTools;
import org.brirarix.action.R;
import org.brirarix.action.install.InstallActivity;
import status.ActionStatus;
import firmware.FirmwareScreen;
import app.action.ui.BackgroundTask;

public class FirmwareItem {
    /**
     * decodePreview puts this marker into payload after converting an image, so a second call no
     * longer treats the item as PNG.
     */
    static public final File emptyFile = new File("");

    public FirmwareItem() {}

    // Состояние элемента установки.
    public int state = 1;
    // Процент состояния, например установки.
    public int percent;
    // Активность, которая показывает элемент.
    public FirmwareScreen listener;

    // Если задано, о смене состояния сообщается в фоновом потоке.
    public String token;
    // Номер прошивки.
    public String version;
    // Часть прошивки, например, firmware, gps и так далее.
    public Object payload;
    // Версия части.
    public String versionLabel;
    // Имя загруженного файла.
    public String fileName;
    // Описание части.
    public String description;
    // Ссылка для загрузки
    public String url;
    // контрольная сумма файла
    public byte[] md5;
    // Ожидаемая длина файла
    public int length;
    // Массив байтов файла. Если есть.
    public byte[] data;

    public String shortName;
    // Картинка; размеры изображения берутся из fileName
    public Bitmap pictogram;

    /**
     * Acts only when payload is a PngFormat, and then item.data must hold image bytes that
     * BitmapFactory can decode.
     */
    static public void decodePreview(FirmwareItem item) {
        if (item.payload instanceof PngFormat) {
            // Переводим изображение попиксельно в палитровый bitmap
            Bitmap b = BitmapFactory.decodeByteArray(item.data, 0, item.data.length);
            int pixelW = b.getWidth();
            int pixelH = b.getHeight();

            try {
                // The size comes from a name like icon[32x24].png. Splitting on "]" gives
                // "icon[32x24", the second part after "[" is "32x24", and that yields 32 and 24.
                // Holding the width in parsedW means both sizes change together or, on any parse
                // failure, the decoded size stays.
                Scanner fileNameParser = new Scanner(item.fileName).useDelimiter("\\]");
                Scanner sizeParser = new Scanner(fileNameParser.next()).useDelimiter("\\[");
                sizeParser.next();
                Scanner wxhParser = new Scanner(sizeParser.next()).useDelimiter("x");
                int parsedW = wxhParser.nextInt();
                pixelH = wxhParser.nextInt();
                pixelW = parsedW;
            } catch (Exception ignore) {}

            if (pixelW > 0 && pixelH > 0) {
                PaletteBitmap bitmap = new PaletteBitmap(pixelW, pixelH, 0, false);

                for (int y = 0; y<pixelH; y++) {
                    for (int x = 0; x < pixelW; x++) {
                        bitmap.setPixel(x, y, b.getPixel(x, y));
                    }
                }

                BitmapTools.prepare(bitmap);
                // pictogram keeps the decoded image while data is replaced with the palette bitmap
                // bytes.
                item.pictogram = b;
                item.data = bitmap.toBmdBytes();
                item.payload = emptyFile;
            }
        }
    }

    // Задаёт состояние элемента установки и обновляет кнопку в списке
    public void setState(final int newState) {
        int category = ActionStatus.category(newState);
        // Categories 0 and 5 reset percent even when the state does not change.
        if (category == 0 || category == 5) percent = 0;
        if (this.state != newState) {
            this.state = newState;

            String key = ActionStatus.toName(newState);
            // Each real change starts its own thread that reports the state name.
            if (this.token != null) new Thread(new BackgroundTask(this, key)).start();

            // BUSY, state 6, is not passed on to scheduleNext.
            if (this.listener != null && newState != 6) listener.scheduleNext(this, newState);
        }

        if (this.listener != null) {
            // The listener must be an InstallActivity, because it is cast to one to reach the list
            // and updateButton.
            InstallActivity activity = (InstallActivity) listener;
            RecyclerView list = activity.findViewById(R.id.list_info);

            // Only rows currently attached to the list are searched, and the button whose tag is
            // this item is the one refreshed.
            for (int i=0; i<list.getChildCount(); i++) {
                View item = list.getChildAt(i);
                if(item == null) continue;
                Button button = item.findViewById(R.id.install);
                if (button != null && button.getTag() == this) {
                    activity.updateButton(button, this);
                    break;
                }
            }

            // SUCCESS or FAIL detaches the listener after this last refresh, so later changes no
            // longer touch the screen.
            if (newState == 4 || newState == 3) this.listener = null;
        }
    }

    public boolean isBusy() {
        // True for INSTALLING and BUSY.
        return state == 2 || state == 6;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void applyStatus(String value) {
        switch (value.toUpperCase()) {
            case "READY": setState(1); break;
            case "SKIP": setState(5); break;
            case "BUSY": setState(6); break;
            case "SUCCESS": setState(3); break;
            case "FAIL": setState(4); break;
            case "INSTALLING": setState(2); break;
            // Any other value is read as a percent, so "42" sets percent to 42 and then state 2;
            // text that is not a number throws NumberFormatException.
            default: percent = Integer.parseInt(value); setState(2);
        }
    }

    @Override
    public String toString() {
        // Returns an empty string while no file name is known.
        return fileName == null ? "" : fileName;
    }
}
