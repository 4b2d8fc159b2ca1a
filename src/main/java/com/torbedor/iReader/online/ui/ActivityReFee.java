package com.torbedor.iReader.online.ui;

/**
 * The order page opened again from the reader for a chapter it couldn't open (its "url" extra): the
 * same half-screen page as ActivityFee, opened for a result.
 */
public class ActivityReFee extends ActivityFee {
}
