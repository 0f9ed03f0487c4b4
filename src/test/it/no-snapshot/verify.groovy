assert new File(basedir, 'build.log').text.contains('Galmeren: no .galmeren/snapshot.json to package yet')
