/*
 * Plain app description record, annotated for MessagePack serialization.
 */
package tv.shou.android.api.model;

@org.msgpack.annotation.Message
public class AppInfo {
    public String label;
    public String packageName;
    public int versionCode;
    public String packageVersion;
    public String icon;
}
