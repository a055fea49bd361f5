/*
 * Builds the JSON payloads that the plugin streams to Dart, with one static factory for each kind
 * of device event. Every payload carries a "kind" string. All payloads except the two link events
 * also hold a nested object, stored under a key equal to that kind, that contains the event's
 * fields. The maps are filled by double-brace initialisation, so each call creates an anonymous
 * HashMap subclass that captures the method's parameters before the map is handed to the
 * JSONObject constructor.
 */
package com.torrolor.flutter_heart_listener;

import com.torrolor.flutter_heart_listener.bean.FileBean;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Stateless holder of static factories; each call returns a new JSONObject, so callers may change
 * the result freely.
 */
public class Events {

    /**
     * 连接断开
     */
    public static JSONObject linkError() {
        // Link events carry only the kind, with no nested object, so Dart tells disconnection from
        // connection by "kind" alone.
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "linkError");
            }
        });
    }

    /**
     * 连接成功
     */
    public static JSONObject linkConnect() {
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "linkConnect");
            }
        });
    }

    /**
     * 设备时间
     *
     * @param message 当前时间
     */
    public static JSONObject receiveTime(String message) {
        // The device's time text is passed through unchanged as receiveTime.message; it is not
        // parsed here.
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "receiveTime");
                put("receiveTime", new JSONObject(new HashMap<String, Object>() {
                    {
                        put("message", message);
                    }
                }));
            }
        });
    }

    /**
     * 同步时间回复
     *
     * @param success 状态
     */
    public static JSONObject asyncTime(Boolean success) {
        // The flag arrives already reduced to true or false; the plugin passes eventValue == 1, so
        // a value of 0 or 2 both become false.
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "asyncTime");
                put("asyncTime", new JSONObject(new HashMap<String, Object>() {
                    {
                        put("success", success);
                    }
                }));
            }
        });
    }

    /**
     * 文件列表
     *
     * @param fileBean 文件列表数据
     */
    public static JSONObject receiveFiles(FileBean fileBean) {
        // Unlike the other factories, the nested object here has a variable set of keys, one per
        // file slot the bean reports.
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "receiveFiles");
                put("receiveFiles", new JSONObject(new HashMap<String, Object>() {
                    {
                        // A null bean still yields a "receiveFiles" key holding an empty object,
                        // rather than leaving the key out.
                        if (fileBean != null) {
                            // Only these seven slot names are looked up, in this order; the
                            // payload never contains a slot name outside this list.
                            String[] ls = new String[]{"HEART",
                                    "LUNG1", "LUNG2", "LUNG3", "LUNG4", "LUNG5", "LUNG6"};
                            for (String l :
                                    ls) {
                                FileBean.FileItem fileItem = fileBean.get(l);
                                // Slots with no item are skipped. For example, a bean holding only
                                // HEART and LUNG2 produces a nested object with exactly those two
                                // keys.
                                if (fileItem == null) {
                                    continue;
                                }
                                // A failure while building one slot is printed and that slot is
                                // dropped, so the remaining slots are still reported.
                                try {
                                    put(l, new JSONObject(new HashMap<String, Object>() {
                                        {
                                            put("name", fileItem.name);
                                            put("time", fileItem.time);
                                            put("size", fileItem.size);
                                        }
                                    }));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }));
            }
        });
    }

    /**
     * 文件下载状态
     *
     * @param message 状态
     */
    public static JSONObject receiveFileState(String message) {
        // The download state text is forwarded unchanged under receiveFileState.message.
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "receiveFileState");
                put("receiveFileState", new JSONObject(new HashMap<String, Object>() {
                    {
                        put("message", message);
                    }
                }));
            }
        });
    }

    /**
     * 心跳回复
     *
     * @param message 心跳数据
     */
    public static JSONObject receiveHeart(String message) {
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "receiveHeart");
                put("receiveHeart", new JSONObject(new HashMap<String, Object>() {
                    {
                        put("message", message);
                    }
                }));
            }
        });
    }

    /**
     * 文件上传回复
     *
     * @param message 文件数据
     * @param success 状态
     */
    public static JSONObject uploadFileResult(String message, Boolean success) {
        // The text and the success flag travel together in one nested object; the plugin builds
        // this payload for event type 109.
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "uploadFileResult");
                put("uploadFileResult", new JSONObject(new HashMap<String, Object>() {
                    {
                        put("message", message);
                        put("success", success);
                    }
                }));
            }
        });
    }

    /**
     * 实时模式
     *
     * @param message 标题
     * @param data    数据
     */
    public static JSONObject realtimeMessage(String message, byte[] data) {
        // data is the byte array exactly as the caller supplied it; how it serialises is left to
        // the JSONObject constructor.
        return new JSONObject(new HashMap<String, Object>() {
            {
                put("kind", "realtimeMessage");
                put("realtimeMessage", new JSONObject(new HashMap<String, Object>() {
                    {
                        put("message", message);
                        put("data", data);
                    }
                }));
            }
        });
    }

}
