package ixvodor;

public final class ListingException extends Exception {
}
