document.title = document.title + " · " + new Date().toLocaleDateString();
