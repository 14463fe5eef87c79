package za.co.lannelor.receiver;

public class NotificationDismissedReceiver {
}
