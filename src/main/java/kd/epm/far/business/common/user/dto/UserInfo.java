/*
 * Mutable bean holding a user's id, number, name, username, gender, phone, email and avatar, all
 * strings except the primitive id. It carries no logic; setters store values unchecked, so null or
 * empty strings pass through.
 */
package kd.epm.far.business.common.user.dto;

/**
 * Basic facts about a user.
 */
public class UserInfo {
    /**
     * Primitive long, so an instance whose id was never set reports 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    private String username;
    private String gender;
    private String phone;
    private String email;
    /**
     * avatar is just a string; this class does not load or check whatever it refers to.
     */
    private String avatar;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
