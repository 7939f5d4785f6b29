package renlera.core;

public class Reference {
}
