/*
 * Defines the inbox filter codes 1 to 5 for all, unread, read, viewed and deleted messages, plus
 * string keys named after the four statuses other than all.
 */
package velverix.context.ui.appInbox;

final public class FenraNexInboxConstant {


    public static final int ALL = 0x01;
    public static final int UNREAD = 0x02;
    public static final int READ = 0x03;
    public static final int VIEWED = 0x04;
    public static final int DELETED = 0x05;

    public static final String  Inbox_Read = "Inbox_Read";
    public static final String  Inbox_Viewed = "Inbox_Viewed";
    public static final String  Inbox_Deleted = "Inbox_Deleted";
    public static final String  Inbox_Unread = "Inbox_Unread";

}
