/*
 * Holds one friend's numeric id, first and last name, image string and last-day string, set once
 * in the constructor and read only through getters.
 */
package com.renbevan.rommealpin;

public class FriendData {
    private int id;
    private String fname;
    private String lname;
    private String image;
    private String last;
    
    /**
     * Values are stored exactly as given, nulls included.
     */
    public FriendData(int id, String fname, String lname, String image, String last){
            this.id = id;
            this.fname = fname;
            this.lname = lname;
            this.image = image;
            this.last = last;
    }

    public int getID(){
            return id;
    }
    public String getFirstName(){
            return fname;
    }
    public String getLastName(){
            return lname;
    }
    public String getImage(){
            return image;
    }
    public String getLastDay(){
            return last;
    }
}
