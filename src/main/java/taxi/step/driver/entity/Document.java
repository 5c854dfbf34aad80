/*
 * Required car document, either a photo or a video, with its upload and check state, which can be
 * passed between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must write and read the fields in the same order. fileToBeUploaded looks for a
 * matching local file in the app files directory.
 */
package taxi.step.driver.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Класс обязательных документов/фото/видео
 */
public class Document extends NamedEntity implements Parcelable {

    /**
     * Values for presentation; fileToBeUploaded treats PHOTO as .jpg and every other value as
     * .mp4.
     */
    public static final int PHOTO = 1;
    public static final int VIDEO = 2;

    public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    private int idCar;
    private int presentation;
    private boolean isLoaded;
    /**
     * Boxed so it can be null, which is written to the parcel as -1 and read back as null.
     */
    private Boolean isFine;
    private String comment;

    private boolean isRequired;

    public Document(int id, int idCar, String name, int presentation, boolean isLoaded, Boolean isFine, String comment, boolean isRequired) {
        super(id, name);

        this.idCar = idCar;
        this.presentation = presentation;
        this.isLoaded = isLoaded;
        this.isFine = isFine;
        this.comment = comment;

        this.isRequired = isRequired;
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, presentation, isLoaded, isFine,
     * comment, idCar, isRequired. Changing one side without the other shifts every later field.
     */
    private Document(Parcel in) {
        super(in.readInt(), in.readString());

        presentation = in.readInt();
        isLoaded = in.readByte() != 0;
        int fineInt = in.readByte();
        // A stored -1 matches neither branch, so isFine stays null and the unknown state survives
        // the round trip.
        if (fineInt == 0) {
            isFine = false;
        } else if (fineInt == 1) {
            isFine = true;
        }

        comment = in.readString();
        idCar = in.readInt();
        isRequired = in.readByte() != 0;
    }

    public int getIdCar() {
        return idCar;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public Boolean isFine() {
        return isFine;
    }

    public String getComment() {
        return comment;
    }

    public int getPresentation() {
        return presentation;
    }

    public boolean isRequired() {
        return isRequired;
    }

    /**
     * True if the app files directory has a file named after this document, for example id 12 as a
     * photo matches "12_3.jpg" and as a video matches "12_3.mp4"; for car 17 the names start with
     * "17_".
     */
    public boolean fileToBeUploaded(Context context) {
        return context
                .getFilesDir()
                .list(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        // An idCar of 0 drops the car prefix, so id 12 as a photo matches
                        // "12_3.jpg"; matches requires the whole file name to fit the pattern.
                        return filename.matches((idCar != 0 ? idCar + "_" : "") + id + "_\\d+" + (presentation == PHOTO ? "\\.jpg" : "\\.mp4"));
                    }

                }).length > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);

        out.writeInt(presentation);
        out.writeByte((byte) (isLoaded ? 1 : 0));
        out.writeByte((byte) (isFine == null ? -1 : isFine ? 1 : 0));
        out.writeString(comment);
        out.writeInt(idCar);
        out.writeByte((byte) (isRequired ? 1 : 0));
    }

}
