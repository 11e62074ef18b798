package com.mivivio.prime.launcher;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens. The screens use only AppCompatActivity members, and declare
 * the life-cycle methods protected, so nothing here widens them.
 */
public class BaseActivity extends AppCompatActivity {
}
