/*
 * Builds one text command that asks the connected device for up to seven recordings and sends it
 * through BluetoothHelper.sendCmd. The recordings are one heart slot and six lung slots.
 * downloadFiles reads the slots in a fixed order from the list it is given and turns each selected
 * slot's time into a target .WAV name under caseDir. It checks each name against the .WAV names
 * that getLocalFiles collects from the whole root folder tree. A name clash, or no selected slot,
 * shows a Toast and returns false before anything is sent. RealtimeModeHelper also reads the
 * static path fields when it sets up its save folder.
 */
package com.torrolor.flutter_heart_listener.bluetoothssp;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadFileHelper {
    /**
     * Root folder on external storage. It ends in a separator so that caseName can be appended
     * directly, and it is computed once, when the class loads.
     */
    public static String appFilePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "DS88" + File.separator;

    public static String caseName = "1";
    /**
     * This value is computed from caseName when the class loads. Assigning caseName later does not
     * change caseDir, so the two have to be set together.
     */
    public static String caseDir = appFilePath + caseName; // 用于保存数据
    private final Context mContext;
    private final BluetoothHelper mBluetoothHelper;

    public DownloadFileHelper(Context context, BluetoothHelper bluetoothHelper) {
        mContext = context;
        mBluetoothHelper = bluetoothHelper;
    }

    /**
     * Expects data to hold at least seven maps: index 0 is the heart slot and indexes 1 to 6 are
     * lung slots 1 to 6. A shorter list throws IndexOutOfBoundsException before anything is sent.
     * A non-Boolean "selected" throws ClassCastException. Returns true only after the command has
     * been handed to sendCmd.
     */
    public Boolean downloadFiles(List<HashMap<String, Object>> data) {
        StringBuilder sb = new StringBuilder("");

        // Makes sure the local case folder exists before names inside it are built.
        File dir = new File(caseDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Log.d("DownloadFileHelper", "dataDir: " + dir);
        List<String> files = new ArrayList<>();
        // Collects the bare names, not the paths, of every .WAV file under the root and its
        // subfolders. A file with the same name in any case folder therefore counts as a
        // duplicate.
        getLocalFiles(files, new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "DS88"),true);

        Boolean flag;
        String timeStr;
        String fileName;
        // 处理心音文件名
        HashMap<String, Object> heart = data.get(0);
        // A missing "selected" counts as not selected. A missing "time" becomes "", and a selected
        // slot still yields a name from it, such as "1_H01_.WAV".
        if (heart.get("selected") != null) {
            flag = (Boolean) heart.get("selected");
        } else {
            flag = false;
        }
        if (heart.get("time") != null) {
            timeStr = heart.get("time").toString();
        } else {
            timeStr = "";
        }
        fileName = "";
        int fileNum = 0;
        // Each selected slot appends a part of the form KEY=caseDir/name; in slot order, and
        // fileNum counts those parts.
        if (flag) {
            fileNum++;
            sb.append("ReadHEART");
            sb.append("=");
            sb.append(caseDir);
            sb.append(File.separator);
            // Strips dashes, colons and whitespace: "2021-02-08 12:12:12" becomes
            // "20210208121212", which gives "1_H01_20210208121212.WAV" when caseName is "1".
            String timeStrSub = timeStr.replaceAll("[-:\\s]", "");
            fileName = caseName + "_H01_" + timeStrSub + ".WAV";
            // A clash aborts the whole request: the parts already in sb are discarded and nothing
            // is sent.
            if (!files.contains(fileName)) {
                sb.append(fileName);
                sb.append(";");
            } else {
                // 已存在对应文件
                showToast(fileName + "文件已经存在，不能重复上传");
                return false;
            }
        }

        // 处理肺音1文件名
        HashMap<String, Object> lung1 = data.get(1);
        if (lung1.get("selected") != null) {
            flag = (Boolean) lung1.get("selected");
        } else {
            flag = false;
        }
        if (lung1.get("time") != null) {
            timeStr = lung1.get("time").toString();
        } else {
            timeStr = "";
        }
        fileName = "";
        // A slot that is not selected adds nothing, so the keys in the message can skip numbers,
        // for example ReadHEART followed directly by ReadLUNG3.
        if (flag) {
            fileNum++;
            sb.append("ReadLUNG1");
            sb.append("=");
            sb.append(caseDir);
            sb.append(File.separator);
            String timeStrSub = timeStr.replaceAll("[-:\\s]", "");
            fileName = caseName + "_L01_" + timeStrSub + ".WAV";
            if (!files.contains(fileName)) {
                sb.append(fileName);
                sb.append(";");
            } else {
                // 已存在对应文件
                showToast(fileName + "文件已经存在，不能重复上传");
                return false;
            }
        }

        // 处理肺音2文件名
        HashMap<String, Object> lung2 = data.get(2);
        if (lung2.get("selected") != null) {
            flag = (Boolean) lung2.get("selected");
        } else {
            flag = false;
        }
        if (lung2.get("time") != null) {
            timeStr = lung2.get("time").toString();
        } else {
            timeStr = "";
        }
        fileName = "";
        if (flag) {
            fileNum++;
            sb.append("ReadLUNG2");
            sb.append("=");
            sb.append(caseDir);
            sb.append(File.separator);
            String timeStrSub = timeStr.replaceAll("[-:\\s]", "");
            fileName = caseName + "_L02_" + timeStrSub + ".WAV";
            if (!files.contains(fileName)) {
                sb.append(fileName);
                sb.append(";");
            } else {
                // 已存在对应文件
                showToast(fileName + "文件已经存在，不能重复上传");
                return false;
            }
        }

        // 处理肺音3文件名
        HashMap<String, Object> lung3 = data.get(3);
        if (lung3.get("selected") != null) {
            flag = (Boolean) lung3.get("selected");
        } else {
            flag = false;
        }
        if (lung3.get("time") != null) {
            timeStr = lung3.get("time").toString();
        } else {
            timeStr = "";
        }
        fileName = "";
        if (flag) {
            fileNum++;
            sb.append("ReadLUNG3");
            sb.append("=");
            sb.append(caseDir);
            sb.append(File.separator);
            String timeStrSub = timeStr.replaceAll("[-:\\s]", "");
            fileName = caseName + "_L03_" + timeStrSub + ".WAV";
            if (!files.contains(fileName)) {
                sb.append(fileName);
                sb.append(";");
            } else {
                // 已存在对应文件
                showToast(fileName + "文件已经存在，不能重复上传");
                return false;
            }
        }

        // 处理肺音4文件名
        HashMap<String, Object> lung4 = data.get(4);
        if (lung4.get("selected") != null) {
            flag = (Boolean) lung4.get("selected");
        } else {
            flag = false;
        }
        if (lung4.get("time") != null) {
            timeStr = lung4.get("time").toString();
        } else {
            timeStr = "";
        }
        fileName = "";
        if (flag) {
            fileNum++;
            sb.append("ReadLUNG4");
            sb.append("=");
            sb.append(caseDir);
            sb.append(File.separator);
            String timeStrSub = timeStr.replaceAll("[-:\\s]", "");
            fileName = caseName + "_L04_" + timeStrSub + ".WAV";
            if (!files.contains(fileName)) {
                sb.append(fileName);
                sb.append(";");
            } else {
                // 已存在对应文件
                showToast(fileName + "文件已经存在，不能重复上传");
                return false;
            }
        }

        // 处理肺音5文件名
        HashMap<String, Object> lung5 = data.get(5);
        if (lung5.get("selected") != null) {
            flag = (Boolean) lung5.get("selected");
        } else {
            flag = false;
        }
        if (lung5.get("time") != null) {
            timeStr = lung5.get("time").toString();
        } else {
            timeStr = "";
        }
        fileName = "";
        if (flag) {
            fileNum++;
            sb.append("ReadLUNG5");
            sb.append("=");
            sb.append(caseDir);
            sb.append(File.separator);
            String timeStrSub = timeStr.replaceAll("[-:\\s]", "");
            fileName = caseName + "_L05_" + timeStrSub + ".WAV";
            if (!files.contains(fileName)) {
                sb.append(fileName);
                sb.append(";");
            } else {
                // 已存在对应文件
                showToast(fileName + "文件已经存在，不能重复上传");
                return false;
            }
        }

        // 处理肺音6文件名
        HashMap<String, Object> lung6 = data.get(6);
        if (lung6.get("selected") != null) {
            flag = (Boolean) lung6.get("selected");
        } else {
            flag = false;
        }
        if (lung6.get("time") != null) {
            timeStr = lung6.get("time").toString();
        } else {
            timeStr = "";
        }
        fileName = "";
        if (flag) {
            fileNum++;
            sb.append("ReadLUNG6");
            sb.append("=");
            sb.append(caseDir);
            sb.append(File.separator);
            String timeStrSub = timeStr.replaceAll("[-:\\s]", "");
            fileName = caseName + "_L06_" + timeStrSub + ".WAV";
            if (!files.contains(fileName)) {
                sb.append(fileName);
                sb.append(";");
            } else {
                // 已存在对应文件
                showToast(fileName + "文件已经存在，不能重复上传");
                return false;
            }
        }

        // 如果文件总数量为0则不上传
        if (fileNum == 0) {
            showToast("请至少选择一个需要上传的文件");
            return false;
        }
        // 合成一帧数据，例如：ReadHEART=D:\DS88\001\001_H01_20210208121212.WAV;ReadLUNG1=D:\DS88\001\001_L01_20210208121212.WAV;
        String msg = sb.toString();
        mBluetoothHelper.sendCmd(msg);

        return true;
    }

    /**
     * Walks the folder recursively and adds each regular file whose name ends in ".WAV". The match
     * is case-sensitive, so ".wav" is skipped. A file is added as a bare name when isWithoutPath
     * is true, otherwise as an absolute path. Results are appended to the caller's list, so a name
     * found in several folders appears several times.
     */
    public static void getLocalFiles(List<String> files, File file, boolean isWithoutPath){
        File[] subFiles = file.listFiles();
        Log.d("DownloadFileHelper", "subFiles: "+subFiles);
        // 目录不存在或无法读取
        if (subFiles == null) {
            return;
        }
        for (File subFile : subFiles) {
            if (subFile.isDirectory()) {
                getLocalFiles(files, subFile, isWithoutPath);
            } else {
                String name = subFile.getName();
                if(name.endsWith(".WAV")) files.add(isWithoutPath ? subFile.getName():subFile.getAbsolutePath());
            }
        }
    }

    /**
     * Short Toast on mContext. Each false return of downloadFiles shows one first.
     */
    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
