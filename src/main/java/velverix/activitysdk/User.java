/*
 * Holds a user's profile attributes as plain fields with getters and setters, and renders them as
 * one readable line in toString. Fields start empty, false or zero, and no setter checks or
 * converts its value.
 */
package velverix.activitysdk;

import java.util.Date;

/**
 * This class has all user parameter details
 * which can be used as profiling points
 */
public class User {

    private String name = "";
    private String email = "";
    private String phone = "";

    private String gender = "";
    /**
     * Birth date as milliseconds since the epoch, the unit toString passes to Date.
     */
    private long dob = 0;

    private boolean employed = false;
    private String employmentType = "";

    private String educationType = "";

    private boolean married = false;

    /**
     * Stored on its own; nothing in this class derives it from dob.
     */
    private int age = 0;


    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getDob() {
        return this.dob;
    }

    public void setDob(long dob) {
        this.dob = dob;
    }

    public boolean isEmployed() {
        return this.employed;
    }

    public void setEmployed(boolean employed) {
        this.employed = employed;
    }

    public String getEmploymentType() {
        return this.employmentType;
    }

    public void setEmploymentType(String employmentType) {
        this.employmentType = employmentType;
    }

    public String getEducationType() {
        return this.educationType;
    }

    public void setEducationType(String educationType) {
        this.educationType = educationType;
    }

    public boolean isMarried() {
        return this.married;
    }

    public void setMarried(boolean married) {
        this.married = married;
    }

    public int getAge() {
        return this.age;
    }

    public void setAge(int age) {
        this.age = age;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Any exception inside leaves the builder with whatever was appended so far, so the method
        // still returns a partial string.
        try {
            // A null field set through a setter prints as the text null.
            builder.append("Name: ").append(this.name).append(", Email: ").append(this.email);
            builder.append(", Phone: ").append(this.phone).append(", Gender: ").append(this.gender);
            // toLocaleString formats with the device's default locale and time zone, so the same
            // dob may print differently on other devices; a dob of 0 prints the epoch instant
            // rather than a blank.
            builder.append(", DOB: ").append(new Date(this.dob).toLocaleString());
            builder.append(", IsEmployed: ").append(this.employed).append(", EmploymentType: ").append(this.employmentType);
            builder.append(", EducationType: ").append(this.educationType).append(", IsMarried: ").append(this.married);
            builder.append(", Age: ").append(this.age);
        } catch (Exception e) {
        }
        return builder.toString();
    }
}
