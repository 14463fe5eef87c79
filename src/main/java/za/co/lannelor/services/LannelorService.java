package za.co.lannelor.services;

public abstract class LannelorService {
}
