/*
 * Carries a list of Uri values through a Parcel by wrapping each Uri in UriParcelable, which
 * writes it as a single string. writeToParcel writes the wrapped list with writeTypedList, and the
 * private Parcel constructor reads it back with createTypedArrayList using UriParcelable.CREATOR,
 * so entries keep their order. getUriList unwraps them into a new list.
 */
package com.draratro.filemgr.filebrowse;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List<Uri> を Parcelable 化するためのクラス
 */
public class UriListParcelable implements Parcelable {

    private List<UriParcelable> mUriList;

    public UriListParcelable(List<Uri> uriList) {
        // The given list must be non-null; each Uri is wrapped by reference, not copied.
        mUriList = new ArrayList<UriParcelable>();
        Iterator<Uri> iteUriList = uriList.iterator();
        while (iteUriList.hasNext()) {
            Uri uri = iteUriList.next();
            mUriList.add(new UriParcelable(uri));
        }
    }

    private UriListParcelable(Parcel in) {
        mUriList = in.createTypedArrayList(UriParcelable.CREATOR);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mUriList);
    }

    public static final Parcelable.Creator<UriListParcelable> CREATOR = new Parcelable.Creator<UriListParcelable>() {
        public UriListParcelable createFromParcel(Parcel in) {
            return new UriListParcelable(in);
        }

        public UriListParcelable[] newArray(int size) {
            return new UriListParcelable[size];
        }
    };

    public List<Uri> getUriList() {
        // A new list is built on each call, so changing it does not alter this parcelable.
        List<Uri> uriList = new ArrayList<Uri>();
        Iterator<UriParcelable> iteUriList = mUriList.iterator();
        while (iteUriList.hasNext()) {
            UriParcelable uriParcelable  = iteUriList.next();
            uriList.add(uriParcelable.getUri());
        }
        return uriList;
    }

    /**
     * Uri を Parcelable 化するためのクラス
     */
        public static class UriParcelable implements Parcelable {

        private Uri mUri;

        public UriParcelable(Uri uri) {
            mUri = uri;
        }

        private UriParcelable(Parcel in) {
            String uri = in.readString();
            mUri = Uri.parse(uri);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null Uri is written as an empty string, so after a round trip Uri.parse returns a
            // Uri object for it rather than null.
            String uri = (mUri == null) ? "" : mUri.toString();
            dest.writeString(uri);
        }

        public static final Parcelable.Creator<UriParcelable> CREATOR = new Parcelable.Creator<UriParcelable>() {
            public UriParcelable createFromParcel(Parcel in) {
                return new UriParcelable(in);
            }

            public UriParcelable[] newArray(int size) {
                return new UriParcelable[size];
            }
        };

        public Uri getUri() {
            return mUri;
        }
    }
}
