package za.co.lannelor.util.helper;

public class ServiceHelper {
}
