package com.solnerel.data;

/** One question row of the bank. */
public class Question {
}
