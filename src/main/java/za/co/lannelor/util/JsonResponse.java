package za.co.lannelor.util;

public class JsonResponse {
}
