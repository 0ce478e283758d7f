/*
 * Holds face landmark points as flat id, x, y triples, built from the service's text by parse or
 * read from a parcel. getPoint builds a map keyed by point id on first use. The map is never
 * parceled, so a restored instance rebuilds it. getPointChin reads id 8.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class FacePoints implements Parcelable {

	public static final String EXTRA = "FacePoints";

	private int[] mPointsData; // id,x,y
	private transient SparseArray<Point> mParsedPoints;

	private static final int POINT_CHIN = 8;

	public FacePoints(ArrayList<Integer> pointsData) {
		// An empty list, or a size not divisible by three, throws IllegalArgumentException, so
		// every stored array holds whole triples.
		if (UtilsCommon.isEmptyList(pointsData) || pointsData.size() % 3 != 0)
			throw new IllegalArgumentException("Bad pointsData");

		mPointsData = new int[pointsData.size()];
		for (int i = 0; i < mPointsData.length; i++)
			mPointsData[i] = pointsData.get(i);
	}

	public static FacePoints getFrom(Bundle extras) {
		Object object;
		return extras != null && extras.containsKey(EXTRA) && (object = extras.getParcelable(EXTRA)) instanceof FacePoints ? (FacePoints) object : null;
	}

	private Point getPoint(int position) {
		if (this.mParsedPoints == null) {
			this.mParsedPoints = new SparseArray<>(this.mPointsData.length / 3);

			// Points with a coordinate outside 0 to 9999 are dropped, so looking one up returns
			// null, the same as for an absent id.
			for (int i = 0; i + 2 < this.mPointsData.length; i += 3) {
				Point point = new Point(this.mPointsData[i + 1], this.mPointsData[i + 2]);

				if (point.x >= 0 && point.y >= 0 && point.x < 10000 && point.y < 10000) {
					// Ids need not arrive sorted, because append falls back to ordinary insertion
					// when a key is out of order.
					this.mParsedPoints.append(this.mPointsData[i], point);
				}
			}
		}

		return this.mParsedPoints.get(position);
	}

	public Point getPointChin() {
		return getPoint(POINT_CHIN);
	}

	/**
	 * Parse xml format like this: <face_points>(7,1108,938);(8,1104,1028);(9,1144,1121);(10,1226,1200);(11,1366,1256);(12,1513,1198);(13,1599,1130);(14,1638,1040);(15,1645,934);(27,1128,838);(28,1128,886);(29,1110,972)</face_points>
	 */
	public static FacePoints parse(String xmlValue) {
		if (TextUtils.isEmpty(xmlValue)) {
			return null;
		}
		final ArrayList<Integer> pointsData = new ArrayList<>();
		try {
			// For example, "(7,1108,938);(8,1104,1028)" loses its parentheses and splits into two
			// pieces that add 7,1108,938,8,1104,1028. getPointChin then returns (1104,1028).
			String[] strings = xmlValue.replaceAll("[()]", "").split(";");
			for (int i = 0; i < strings.length; i++) {
				String str = strings[i];
				String[] parts = str.split(",");
				// Pieces without exactly three parts are skipped. A non-numeric part throws, and
				// the catch turns any failure into null.
				if (parts.length == 3) {
					pointsData.add(Integer.parseInt(parts[0]));
					pointsData.add(Integer.parseInt(parts[1]));
					pointsData.add(Integer.parseInt(parts[2]));
				}
			}
			return !UtilsCommon.isEmptyList(pointsData) ? new FacePoints(pointsData) : null;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The length comes first so the constructor can size the array before readIntArray fills
		// it; both sides must keep this order.
		parcel.writeInt(this.mPointsData.length);
		parcel.writeIntArray(this.mPointsData);
	}

	public static final ClassLoaderCreator<FacePoints> CREATOR = new ClassLoaderCreator<FacePoints>() {
		@Override
		public FacePoints createFromParcel(Parcel parcel, ClassLoader loader) {
			return new FacePoints(parcel, loader);
		}

		@Override
		public FacePoints[] newArray(int size) {
			return new FacePoints[size];
		}

		@Override
		public FacePoints createFromParcel(Parcel parcel) {
			return createFromParcel(parcel, null);
		}
	};

	public FacePoints(Parcel parcel, ClassLoader loader) {
		int length = parcel.readInt();
		this.mPointsData = new int[length];
		parcel.readIntArray(this.mPointsData);
	}

}
