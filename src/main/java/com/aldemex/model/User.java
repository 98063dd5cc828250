/*
 * Serializable user profile with contact details, avatar, raw image bytes, a token pair, virtual
 * numbers, social media links and profile flags. Gson maps most fields from the JSON key of the
 * same name, but socialMediaProviders reads "user_social_media". The inner classes VirtualNumber
 * and Token are non-static, so each instance holds a hidden reference to an enclosing User. Java
 * serialization of either one therefore also writes that User. Getters return stored values and
 * references unchanged.
 */
package com.aldemex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable {

    private int id;
    private String name;
    private String email;
    private Avatar avatar;
    private String mobile_number;
    private Token token;
    /**
     * Stored and returned as the same array reference, so changes made through getImage() or to
     * the array passed to setImage() show up in this User.
     */
    private byte[] image;
    private List<VirtualNumber> virtual_numbers;
    /**
     * Kept as a lone id and number string apart from virtual_numbers; nothing here ties them to an
     * entry in that list.
     */
    private int virtual_no_id;
    private String virtual_no;
    private String chat_key;
    private String conversation_key;
    private int isContact;
    private String intro;
    @SerializedName("user_social_media")
    private List<SocialMediaProvider> socialMediaProviders;
    private String nick_name;
    private boolean admin;
    private int completeStep;


    /**
     * Leaves every field at its default: zero for numbers, false for flags, null for references.
     */
    public User(){

    }

    /**
     * Sets only id, name and mobile_number; all other fields stay at defaults until set.
     */
    public User(int id, String name, String mobile_number){
        this.id = id;
        this.name = name;
        this.mobile_number = mobile_number;
    }

    /**
     * Leaves id at 0; only name and mobile_number are assigned.
     */
    public User(String name, String mobile_number){
        this.name = name;
        this.mobile_number = mobile_number;
    }


    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public Token getToken() {
        return token;
    }

    public byte[] getImage() {
        return image;
    }

    public List<VirtualNumber> getVirtual_numbers() {
        return virtual_numbers;
    }

    public int getVirtual_no_id() {
        return virtual_no_id;
    }

    public String getVirtual_no() {
        return virtual_no;
    }

    public String getChat_key() {
        return chat_key;
    }

    public String getConversation_key() {
        return conversation_key;
    }

    public int getIsContact() {
        return isContact;
    }

    public String getIntro() {
        return intro;
    }

    public List<SocialMediaProvider> getSocialMediaProviders() {
        return socialMediaProviders;
    }

    public String getNick_name() {
        return nick_name;
    }

    public boolean isAdmin() {
        return admin;
    }

    public int getCompleteStep() {
        return completeStep;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setVirtual_numbers(List<VirtualNumber> virtual_numbers) {
        this.virtual_numbers = virtual_numbers;
    }

    public void setVirtual_no_id(int virtual_no_id) {
        this.virtual_no_id = virtual_no_id;
    }

    public void setVirtual_no(String virtual_no) {
        this.virtual_no = virtual_no;
    }

    public void setChat_key(String chat_key) {
        this.chat_key = chat_key;
    }

    public void setConversation_key(String conversation_key) {
        this.conversation_key = conversation_key;
    }

    public void setIsContact(int isContact) {
        this.isContact = isContact;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setSocialMediaProviders(List<SocialMediaProvider> socialMediaProviders) {
        this.socialMediaProviders = socialMediaProviders;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setCompleteStep(int completeStep) {
        this.completeStep = completeStep;
    }

    /**
     * There is no setId, so id is set only by deserialization, while the other fields have
     * setters. Creating one in code needs an existing User, as in user.new VirtualNumber().
     */
    public class VirtualNumber implements Serializable {
        private int id;
        private String number;
        private int status;
        private boolean is_default;
        private boolean is_visible;
        private String chat_key;

        public int getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public int getStatus() {
            return status;
        }

        public boolean isDefault() {
            return is_default;
        }

        public boolean isVisible() {
            return is_visible;
        }

        public String getChat_key() {
            return chat_key;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setDefault(boolean is_default) {
            this.is_default = is_default;
        }

        public void setVisible(boolean is_visible) {
            this.is_visible = is_visible;
        }

        public void setChat_key(String chat_key) {
            this.chat_key = chat_key;
        }
    }

    /**
     * Holds the access and refresh tokens plus a virtual number id. Like VirtualNumber it is an
     * inner class, so code outside User creates it through an existing User instance.
     */
    public class Token implements Serializable {
        private String access_token;
        private String refresh_token;
        /**
         * Read from the JSON key "device_virtual_number_id" instead of the field name.
         */
        @SerializedName("device_virtual_number_id")
        private int virtualNumberId;

        public String getAccess_token() {
            return access_token;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public int getVirtualNumberId() {
            return virtualNumberId;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public void setRefresh_token(String refresh_token) {
            this.refresh_token = refresh_token;
        }

        public void setVirtualNumberId(int virtualNumberId) {
            this.virtualNumberId = virtualNumberId;
        }
    }

}
