package za.co.lannelor.domain;

public class PagedList<T> {
}
