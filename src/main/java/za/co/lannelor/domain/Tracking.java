package za.co.lannelor.domain;

public class Tracking {
}
