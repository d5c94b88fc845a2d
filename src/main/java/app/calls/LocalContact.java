/*
 * Holds one locally stored contact and keeps a static list of them that findContact scans by phone
 * number. Names, numbers, company details and addresses live in private fields that the overridden
 * Contact getters and setters reach. compareTo orders contacts by favorite flag, then
 * sortPriority, then first name. A cell number set through setCellPhone is stored in homePhone,
 * and a home number set through setHomeNumber is stored in cellPhone2; the matching getters read
 * those same fields back, and describe2 labels them the same way.
 */
package app.calls;

import app.data.convert.AvlTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class LocalContact extends Contact implements Serializable {

    private String firstName2;
    private String lastName2;
    private String workPhone;
    private String cellPhone2;
    private String homePhone;
    private String companyName;
    private String companyTitle;
    private String workAddress;
    private String homeAddress;

    public ArrayList<String> emails2 = new ArrayList<String>();
    /**
     * The full constructor replaces this list with the result of splitWords, so it becomes null
     * when the websites text is null or empty.
     */
    public ArrayList<String> websites = new ArrayList<String>();
    public String label = "";
    /**
     * Set by the full constructor only when its userAccount argument is exactly "1"; compareTo
     * puts these contacts ahead of all others.
     */
    public boolean favorite;

    private int position;

    /**
     * Static and shared by every caller; findContact scans it and casts each element to
     * LocalContact.
     */
    public static ArrayList<Contact> contacts = new ArrayList<Contact>();
    public static AvlTree<String, Contact> contactsByName = new AvlTree<String, Contact>();

    public LocalContact() {}

    /**
     * Empties the list in place, or recreates it if it was set to null, so any holder of the same
     * list reference sees it emptied.
     */
    public static void clearAll() {
        if (contacts != null) {
            contacts.clear();
        } else {
            contacts = new ArrayList<Contact>();
        }
    }

    @Override
    public String getWorkNumber() {
        // Returns the stored work number, or "" when it is null or empty, so callers never receive
        // null.
        if(workPhone != null && !workPhone.equals("")) return workPhone;
        else if(this.workPhone != null && !this.workPhone.equals("")) return this.workPhone;
        return "";
    }

    /**
     * Returns the first contact in list order whose numbers match user exactly, or null for a null
     * or empty user or when nothing matches.
     */
    public static LocalContact findContact(String user) {
        if(user == null || user.length() <= 0) return null;

        try{
            if(contacts != null){
                for(Contact contact : contacts) {
                    // An element that is not a LocalContact makes the cast throw; the catch below
                    // prints it, later elements are not checked, and the method returns null.
                    if (((LocalContact)contact).matchesNumber(user)) return (LocalContact) contact;
                }
            }else{
                // A null list is replaced with an empty one, so this lookup reports no match and
                // later calls find a list.
                contacts = new ArrayList<>();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean matchesNumber(String phoneNumber) {
        // Checks the raw fields and then the getters, which read the same fields but turn null
        // into ""; an empty match cannot happen through findContact because it rejects empty
        // input. A null phoneNumber throws here.
        return phoneNumber.equals(cellPhone2) || phoneNumber.equals(workPhone) ||
                 phoneNumber.equals(homePhone) || phoneNumber.equals(this.getHomeNumber()) || phoneNumber.equals(this.getCellPhone()) || phoneNumber.equals(this.getWorkNumber());
    }

    /**
     * Order is favorites first, then by sortPriority, then by first name ignoring case. This side
     * reads favorite; the other side reads favorite when it is a LocalContact and starred otherwise.
     */
    @Override
    public int compareTo(Contact other){

        boolean otherFavorite = (other instanceof LocalContact) ? ((LocalContact) other).favorite : other.starred;
        if(this.favorite && !otherFavorite){
            return -1;
        }else if(!this.favorite && otherFavorite){
            return 1;
        }else{
            // A value of -2 on either side skips this step, and -1 sorts after any other value.
            // For example, this at -1 and the other at 0 returns 1, while both at 0 or both at -1
            // fall through to the name comparison.
            if(sortPriority != -2 && other.sortPriority != -2){
                if(sortPriority == -1 && other.sortPriority != -1){
                    return 1;
                }else if(sortPriority != -1 && other.sortPriority == -1){
                    return -1;
                }
            }
        }

        // Ties go to case-insensitive first-name order; getFirstName returns "" for a missing
        // name, so unnamed contacts sort before named ones.
        return this.getFirstName().toLowerCase().compareTo(other.getFirstName().toLowerCase());
    }

    protected ArrayList<String> splitWords(String input){
        // Returns null rather than an empty list for null or empty input.
        if(input == null || input.isEmpty()) return null;
        // Splits on single spaces, so "a.com  b.com" with two spaces gives three items with an
        // empty one in the middle, while String.split drops trailing empty items.
        return new ArrayList<>(Arrays.asList(input.split(" ")));
    }

    @Override
    public String getCellPhone(){
        if(this.homePhone != null && !this.homePhone.equals("")) return this.homePhone;
        else if(this.homePhone != null && !this.homePhone.equals("")) return this.homePhone;
        return "";
    }

    @Override
    public String getFirstName(){
        if(this.firstName2 != null && !this.firstName2.equals("")) return this.firstName2;
        else if(this.firstName2 != null && !this.firstName2.equals("")) return this.firstName2;
        return "";
    }

    @Override
    public String getHomeNumber(){
        if(this.cellPhone2 != null && !this.cellPhone2.equals("")) return this.cellPhone2;
        else if(this.cellPhone2 != null && !this.cellPhone2.equals("")) return this.cellPhone2;
        return "";
    }

    @Override
    public String getLastName(){
        if(this.lastName2 != null && !this.lastName2.equals("")) return this.lastName2;
        else if(this.lastName2 != null && !this.lastName2.equals("")) return this.lastName2;
        return "";
    }

    public String getCompanyName() {
        // Returns "" only when the field is null; setCompanyName ignores "", so a field that was
        // never set or was set only to "" reads back as "".
        if(companyName == null && this.companyName == null) return "";
        if(companyName.equals(""));
        return companyName;
    }

    public String getCompanyTitle() {
        if(companyTitle == null && this.companyTitle == null) return "";
        if(companyTitle.equals(""));
        return companyTitle;
    }

    public String getHomeAddress() {
        if(homeAddress == null && this.homeAddress == null) return "";
        if(homeAddress.equals(""));
        return homeAddress;
    }

    public String getWorkAddress() {
        if(workAddress == null && this.workAddress == null) return "";
        if(workAddress.equals(""));
        return workAddress;
    }

    public LocalContact(String firstName, String lastName, String workNumber,
                        String cellNumber, String homeNumber, String userAccount, String emails,
                        String websites, String companyName, String companyTitle,
                        String workAddress, String homeAddress, String notes){

        super();



        // Every value goes through the setters, so the company, title and address setters skip ""
        // and leave those fields null.
        this.setFirstName(firstName);
        this.setLastName(lastName);
        this.setWorkNumber(workNumber);
        this.setCellPhone(cellNumber);
        this.setHomeNumber(homeNumber);
        this.setEmails(emails);

        this.websites = this.splitWords(websites);
        this.setCompanyName(companyName);
        this.setCompanyTitle(companyTitle);
        this.setWorkAddress(workAddress);
        this.setHomeAddress(homeAddress);
        // The notes argument is stored as the display name.
        this.setDisplayName(notes);

        this.favorite = userAccount != null && userAccount.equals("1");
    }

    public String describe2(){
        // Null fields print as the word "null"; the cell label shows homePhone and the home label
        // shows cellPhone2, matching where the setters store them.
        return "First name: " + ((firstName2 == null) ? "null" : firstName2) + ", Last name: " + ((lastName2 == null) ?
                "null" : lastName2) + ", Work number: " + ((workPhone == null) ? "null" : workPhone)
                + ", Cell number: " + ((homePhone == null) ? "null" : homePhone) + ", Home number: "
                + ((cellPhone2 == null) ? "null" : cellPhone2) + ", Email(s): "
                + ((emails2 == null) ? "null" : emails2.toString()) + ", Website(s): " +
                ((websites == null) ? "null" : websites.toString()) + ", Company name: "
                + ((companyName == null) ? "null" : companyName) + ", Company title: "
                + ((companyTitle == null) ? "null" : companyTitle) + ", Work address: "
                + ((workAddress == null) ? "null" : workAddress) + ", Home address: "
                + ((homeAddress == null) ? "null" : homeAddress) + ", Custom numbers: ";
    }

    @Override
    public void setCellPhone(String number){
        this.homePhone = number;
    }

    @Override
    public void setFirstName(String first){
        this.firstName2 = first;
    }

    @Override
    public void setHomeNumber(String number){
        this.cellPhone2 = number;
    }

    @Override
    public void setLastName(String last){
        this.lastName2 = last;
    }

    @Override
    public void setWorkNumber(String number){
        this.workPhone = number;
    }

    public int getPosition() {
        return position;
    }

    public void setCompanyName(String s) {
        // An empty string leaves the current value unchanged, while null is stored.
        if(!"".equals(s)) companyName = s;
    }

    public void setCompanyTitle(String s) {
        if(!"".equals(s)) companyTitle = s;
    }

    public void setHomeAddress(String s) {
        if(!"".equals(s)) homeAddress = s;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setWorkAddress(String s) {
        if(!"".equals(s)) workAddress = s;
    }
}
