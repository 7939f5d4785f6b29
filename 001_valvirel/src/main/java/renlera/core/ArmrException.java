package renlera.core;

public class ArmrException {
}
