/*
 * Models a chat message for the chatkit library, and its constructor turns inline markup into
 * structured attachments. Each [a]...[/a] segment is checked for a [link], [gift] or [coupon] tag,
 * in that order. A recognized tag adds a map with type, value and title keys to the attachment
 * list, and the tag markers and value are removed from the stored text. Image and voice are
 * optional holders attached after construction; getImageUrl stays null until setImage is called.
 */
package com.brilelia.sspaiandroid.activities.Message.models;

import com.qiniu.android.utils.StringUtils;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message implements IMessage, MessageContentType.Image, MessageContentType {
    private String id;
    private String text;
    private Date createdAt;
    private User user;
    private Image image;
    private List<HashMap<String, String>> attachements = null;

    public Message(String id, User user, String text) {
        // Stamps the message with the current time.
        this(id, user, text, new Date());
    }

    public Message(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.createdAt = createdAt;
        // Starts with an empty list, so getAttachements is non-null unless setAttachements
        // replaces it. The text argument must be non-null, since contains is called on it.
        attachements = new ArrayList<HashMap<String, String>>();

        if (text.contains("[a]") && text.contains("[/a]")){
            // Non-greedy and without DOTALL, so each [a] pairs with the nearest following [/a] and
            // a segment cannot span a line break.
            Pattern pattern = Pattern.compile("\\[a\\](.+?)\\[/a\\]");
            // Markers are stripped from a copy while the matcher scans the original text, so match
            // positions stay valid as new_text changes.
            String new_text = text.replace("[a]", "").replace("[/a]", "");

            Matcher m = pattern.matcher(text);
            while (m.find()) {
                // 匹配链接attachement
                String attached_string=m.group(1);
                // Type stays empty unless the inner tag pattern actually matches.
                String attached_value = "";
                String attached_type = "";
                // Only one tag kind is handled per segment, and link is tested before gift and
                // coupon.
                if (attached_string.contains("[link]") && attached_string.contains("[/link]")){
                    Pattern attachement_pattern = Pattern.compile("\\[link\\](.+?)\\[/link\\]");
                    Matcher attachement_m = attachement_pattern.matcher(attached_string);

                    // The loop runs at most once; it only advances the matcher so group() refers
                    // to the first tag in this segment.
                    while (attachement_m.find()) {
                        attached_type="link";
                        break;
                    }
                    attached_value=attachement_m.group(1);
                    if (!StringUtils.isNullOrEmpty(attached_value)){
                        HashMap<String, String> attached_message_params=new HashMap<>();
                        attached_message_params.put("type", attached_type);
                        attached_message_params.put("value", attached_value);
                        // The title is the segment minus the tagged part. For
                        // "Open[link]42[/link]" this gives type "link", value "42" and title
                        // "Open".
                        attached_message_params.put("title", attached_string.replace(attachement_m.group(), ""));
                        this.attachements.add(attached_message_params);
                    }
                    // Continuing that example, "Hi [a]Open[link]42[/link][/a]" ends with the
                    // stored text "Hi Open".
                    new_text = new_text.replace("[link]", "")
                            .replace("[/link]", "")
                            .replace(attached_value, "");

                }
                else if (attached_string.contains("[gift]") && attached_string.contains("[/gift]")){
                    // Same steps as the link branch, with the type "gift".
                    Pattern attachement_pattern = Pattern.compile("\\[gift\\](.+?)\\[/gift\\]");
                    Matcher attachement_m = attachement_pattern.matcher(attached_string);

                    while (attachement_m.find()) {
                        attached_type="gift";
                        break;
                    }
                    attached_value=attachement_m.group(1);
                    if (!StringUtils.isNullOrEmpty(attached_value)){
                        HashMap<String, String> attached_message_params=new HashMap<>();
                        attached_message_params.put("type", attached_type);
                        attached_message_params.put("value", attached_value);
                        attached_message_params.put("title", attached_string.replace(attachement_m.group(), ""));
                        this.attachements.add(attached_message_params);
                    }
                    new_text = new_text.replace("[gift]", "")
                            .replace("[/gift]", "")
                            .replace(attached_value, "");
                }
                else if (attached_string.contains("[coupon]") && attached_string.contains("[/coupon]")){
                    // Same steps as the link branch, with the type "coupon".
                    Pattern attachement_pattern = Pattern.compile("\\[coupon\\](.+?)\\[/coupon\\]");
                    Matcher attachement_m = attachement_pattern.matcher(attached_string);

                    while (attachement_m.find()) {
                        attached_type="coupon";
                        break;
                    }
                    attached_value=attachement_m.group(1);
                    if (!StringUtils.isNullOrEmpty(attached_value)){
                        HashMap<String, String> attached_message_params=new HashMap<>();
                        attached_message_params.put("type", attached_type);
                        attached_message_params.put("value", attached_value);
                        attached_message_params.put("title", attached_string.replace(attachement_m.group(), ""));
                        this.attachements.add(attached_message_params);
                    }
                    new_text = new_text.replace("[coupon]", "")
                            .replace("[/coupon]", "")
                            .replace(attached_value, "");
                }
            }
            // Segments without a recognized tag keep their inner text but lose the [a] markers.
            this.text = new_text;
        }
        else{
            // Text lacking either marker is stored unchanged and produces no attachments.
            this.text = text;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    public List<HashMap<String, String>> getAttachements(){return this.attachements;}

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public String getImageUrl() {
        // Returns null when no image has been attached.
        return image == null ? null : image.url;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setAttachements(List<HashMap<String, String>> attachements) {
        this.attachements = attachements;
    }

    public void setImage(Image image) {
        this.image = image;
    }
    private Voice voice;

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    public Voice getVoice() {
        return voice;
    }

    /**
     * Always reports "Sent", whatever the message state.
     */
    public String getStatus() {
        return "Sent";
    }

    /**
     * The url is private, but Message can still read it through getImageUrl because Image is
     * nested inside it.
     */
    public static class Image {

        private String url;

        public Image(String url) {
            this.url = url;
        }
    }
    public static class Voice{
        private String url;
        private int duration;

        public Voice(String url,int duration){
            this.url=url;
            this.duration=duration;
        }

        public String getUrl() {
            return url;
        }

        public int getDuration() {
            return duration;
        }
    }
}
