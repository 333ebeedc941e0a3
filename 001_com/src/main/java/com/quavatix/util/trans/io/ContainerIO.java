package com.quavatix.util.trans.io;

import com.quavatix.util.trans.Container;

import java.io.BufferedReader;
import java.net.URL;

public interface ContainerIO {

	Container write(String url, Container container);

	Container write(String url, Container container, int timeOutMiSec);

	Container write(URL url, Container container);

	Container write(URL url, Container container, int timeOutMiSec);

	Container read(BufferedReader reader);
}
