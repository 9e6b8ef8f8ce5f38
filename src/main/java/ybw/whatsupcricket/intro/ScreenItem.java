/*
 * Describes one intro page: a title, a description and an int image resource id that the pager
 * passes to setImageResource. The fields are package-private, so code in this package can also
 * read them without the getters.
 */
package ybw.whatsupcricket.intro;

public class ScreenItem {
    String Title;
    String Description;
    int ScreenImg;

    public ScreenItem(String Title, String Description , int ScreenImg){
        this.Title = Title;
        this.Description = Description;
        this.ScreenImg = ScreenImg;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setScreenImg(int screenImg) {
        ScreenImg = screenImg;
    }

    public String getTitle() {
        return Title;
    }

    public String getDescription() {
        return Description;
    }

    public int getScreenImg() {
        return ScreenImg;
    }
}
