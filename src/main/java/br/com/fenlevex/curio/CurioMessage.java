/*
 * Models one Curio message: a numeric id, recipient and sender addresses, and a tree of Field
 * values under a root named "SYSMSG". The IM_ and AM_ constants are values for the id;
 * CurioRequest compares response ids with IM_SYSTEMERROR and IM_ERROR. serialize sizes a buffer
 * from the root Field and lets the root write itself into it. unserialize reads the root name from
 * the bytes and passes the rest of the range to Field.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.xml.Field;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class CurioMessage {

    public static int IM_BASE = 100;
    public static int IM_SYSTEMERROR =1;
    public static int IM_ERROR =2;
    public static int IM_TERMINATE       =3;
    public static int IM_INITIALIZE     =4;
    public static int IM_RUN       =5;
    public static int IM_SHOW       =6;
    public static int IM_USECASETERMINATED       =7;
    public static int IM_TERMINATE_APPLICATION = 8;
    public static int AM_OK =9;
    public static int AM_SESSION_OPENED=10;
    public static int AM_VALID_USER     =11;
    public static int AM_USER_DATA=12;
    public static int AM_USER_PASSWORD_CHANGED=13;
    public static int AM_USECASE_RUNNING     =14;
    public static int AM_USER_CREATED =15;
    public static int AM_PORTAL_DATA = 16;
    public static int AM_GET_BPL = 17;

    /**
     * getId/setId and getSerialNumber/setSerialNumber read and write the same id field, so setting
     * either one changes both.
     */
    private int id,recipient,sender;
    private Field rootField = new Field();
    private String signalName;

    public CurioMessage(int piId, int piRecipient,int piSender){
        rootField.setName("SYSMSG");
        this.id = piId;
        this.recipient = piRecipient;
        this.sender = piSender;
    }

    public CurioMessage(int piId){
        this(piId,0,0);
    }

    public CurioMessage(){
        this(0,0,0);
    }

    /**
     * Adds a SignalName attribute to the root and nests piField as the root's child; id, recipient
     * and sender stay 0.
     */
    public CurioMessage(String piSignalName, Field piField){
        this();
        rootField.addAttribute("SignalName").setData(piSignalName);
        rootField.addField(piField);
        this.signalName = piSignalName;
    }

    public CurioMessage(String piSignalName, int piRecipient){
        this();
        rootField.addAttribute("SignalName").setData(piSignalName);
        this.signalName = piSignalName;
        this.recipient = piRecipient;
    }

    /**
     * The buffer is exactly getSerializedSize() bytes, and the root fills it starting at offset 0.
     */
    public byte[] serialize() throws UnsupportedEncodingException {
        byte[] lBuffer = new byte[getRootField().getSerializedSize()];
        rootField.serialize(lBuffer,0);
        return lBuffer;
    }

    public void unserialize(byte[] piField,int piBeginIndex, int piEndIndex) throws UnsupportedEncodingException {
        // An empty or reversed range (begin >= end) leaves the message unchanged, with the root
        // name still "SYSMSG".
        if(piBeginIndex < piEndIndex){
            // first byte holds the length of the root field name
            int lPos = piField[piBeginIndex];
            // Java bytes are signed; masking keeps the low seven bits, so the name length is
            // 0..127. For example, byte 0x86 (-122) gives 6.
            lPos = lPos & 0x7f;
            rootField.setName(new String(piField,piBeginIndex+1,lPos,StandardCharsets.ISO_8859_1));
            // The root's content starts after the length byte, the name and 10 further bytes: with
            // a 6-byte name it starts at piBeginIndex + 17.
            rootField.unserialize(piField,piBeginIndex+lPos+11,piEndIndex);
        }
    }

    public int getSerialNumber() {
        return id;
    }

    public void setSerialNumber(int piSerialNumber) {
        this.id = piSerialNumber;
    }

    public int getId() {
        return id;
    }

    public int getRecipient() {
        return recipient;
    }

    public int getSender() {
        return sender;
    }

    public Field getRootField() {
        return rootField;
    }

    public String getSignalName() {
        return signalName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRecipient(int recipient) {
        this.recipient = recipient;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    /**
     * The replacement Field is used as given; the "SYSMSG" name that the constructor set is not
     * applied to it.
     */
    public void setRootField(Field rootField) {
        this.rootField = rootField;
    }

    public void setSignalName(String signalName) {
        this.signalName = signalName;
    }
}
